/*
 * Draw2d figure that paints one graph component. Setters store display state such as icon, name,
 * phase, enabled flag, status severity and description, and repaint or resize as needed. Each port
 * gets a PortAnchor kept in an insertion-ordered map from anchor to port, inputs on the left edge
 * and outputs on the right. The figure's height grows with the port count and with the shown
 * description lines. Connection code asks the figure for anchors by port, by nearest point or by
 * first free port.
 */
package com.tordarel.gui.graph.figures;

import com.tordarel.gui.ConfigurationStatus2;
import com.tordarel.gui.Nature;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.CategoryInfo;
import com.tordarel.gui.model.primitive.ExEnabledEnum;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.aldetec.enums.EnabledEnum;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;

/**
 * Figure of a graph component: icon, name, phase, status icon, optional description, and one
 * anchor per port (inputs on the left side, outputs on the right side).
 */
public class ComponentFigure extends Figure {

	public static final int PREFERRED_WIDTH = 120;
	public static final int PREFERRED_HEIGHT = 50;
	public static final int PREFERRED_DESCRIPTION_LINE_HEIGHT = 14;
	/**
	 * PORT_SPACING is the vertical step between port anchors; the icon is drawn ICON_SIZE tall at
	 * the top, and the name label sits below it.
	 */
	private static final int PORT_SPACING = 10, ICON_SIZE = 32, STATUS_ICON_SIZE = 16;

	private final Label componentLabel = new Label();
	/**
	 * LinkedHashMap keeps port order, so anchor offsets, painting and the "first free" search all
	 * follow the order given to setInputPorts/setOutputPorts.
	 */
	private final Map<PortAnchor, Port> inputs = new LinkedHashMap<PortAnchor, Port>();
	private final Map<PortAnchor, Port> outputs = new LinkedHashMap<PortAnchor, Port>();
	private Image icon, disabledIcon;
	private String phase = "", description = "";
	private Nature nature;
	private EnabledEnum enabled = EnabledEnum.ENABLED;
	private ConfigurationStatus2.Severity componentState;
	private boolean showDetails, displayDescription, selected, hover;

	public ComponentFigure() {
		add(componentLabel);
		setSize(PREFERRED_WIDTH, PREFERRED_HEIGHT);
	}

	public Label getComponentLabel() {
		return componentLabel;
	}

	public void setName(ExString name) {
		componentLabel.setText(name == null ? "" : name.toString());
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}

	public void setDisabledIcon(Image disabledIcon) {
		this.disabledIcon = disabledIcon;
	}

	public void setCategory(CategoryInfo category) {
		setToolTip(category == null ? null : new Label(category.getDisplayName()));
	}

	public void setNature(Nature nature) {
		this.nature = nature;
	}

	public void setPhase(ExInteger phase) {
		this.phase = phase == null ? "" : phase.toString();
	}

	public void setEnabled(ExEnabledEnum enabled) {
		// A null value or a null inner value counts as enabled. A disabled component gets a gray
		// name and, in paintFigure, a light gray fill and the disabled icon when one is set.
		this.enabled = enabled == null || enabled.getValue() == null ? EnabledEnum.ENABLED : enabled.getValue();
		componentLabel.setForegroundColor(this.enabled == EnabledEnum.ENABLED ? ColorConstants.black : ColorConstants.gray);
	}

	public void setComponentState(ConfigurationStatus2.Severity componentState) {
		this.componentState = componentState;
	}

	public void setShowDetailsOfComponents(boolean showDetails) {
		this.showDetails = showDetails;
	}

	public void setDisplayDescription(boolean displayDescription) {
		this.displayDescription = displayDescription;
		updateSize();
	}

	public void setDescription(ExString description) {
		// A null or null-valued description becomes "", which updateSize and paintFigure treat as
		// no description.
		this.description = description == null || description.isNull() ? "" : description.toString();
		updateSize();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		repaint();
	}

	/** Hover feedback: the border is highlighted while the mouse is over the figure. */
	protected void updateHoverFeedback() {
		hover = true;
		repaint();
	}

	protected void clearHoverFeedback() {
		hover = false;
		repaint();
	}

	protected Rectangle getStatusIconBounds() {
		Rectangle r = getBounds();
		return new Rectangle(r.right() - STATUS_ICON_SIZE - 2, r.y + 2, STATUS_ICON_SIZE, STATUS_ICON_SIZE);
	}

	public void setInputPorts(List<Port> ports) {
		setPorts(inputs, ports, true);
	}

	public void setOutputPorts(List<Port> ports) {
		setPorts(outputs, ports, false);
	}

	/** Ports that stay keep their anchor object, so edges already attached to it follow the move. */
	private void setPorts(Map<PortAnchor, Port> anchors, List<Port> ports, boolean left) {
		// The previous anchors are copied before the map is cleared, so anchors of ports that are
		// still present can be reused by identity.
		Map<PortAnchor, Port> old = new LinkedHashMap<PortAnchor, Port>(anchors);
		anchors.clear();
		for (int i = 0; i < ports.size(); i++) {
			PortAnchor anchor = (PortAnchor) findAnchor(old, ports.get(i));
			if (anchor == null) anchor = new PortAnchor(this);
			anchor.leftSide = left;
			// Port i sits (i + 1) * 10 pixels below the top, so the first port is at 10 and the
			// fifth at 50.
			anchor.verticalOffset = PORT_SPACING * (i + 1);
			anchor.setMultiPort(ports.get(i).getPortDescriptor() != null && ports.get(i).getPortDescriptor().isMultiple());
			anchors.put(anchor, ports.get(i));
		}
		updateSize();
	}

	private void updateSize() {
		// Lines are counted by splitting on newlines, and only when the description is shown and
		// non-empty.
		int lines = displayDescription && !description.isEmpty() ? description.split("\n").length : 0;
		// With 3 inputs and 5 outputs this gives 10 * 6 = 60; max(50, 60) = 60, and two
		// description lines add 2 * 14 to reach 88.
		int portsHeight = PORT_SPACING * (Math.max(inputs.size(), outputs.size()) + 1);
		setSize(new Dimension(PREFERRED_WIDTH, Math.max(PREFERRED_HEIGHT, portsHeight) + lines * PREFERRED_DESCRIPTION_LINE_HEIGHT));
		revalidate();
		repaint();
	}

	@Override
	protected void layout() {
		Rectangle r = getBounds();
		Dimension d = componentLabel.getPreferredSize();
		// The label is centred horizontally and clipped to the figure's width, 4 pixels below the
		// icon area.
		componentLabel.setBounds(new Rectangle(r.x + (r.width - Math.min(d.width, r.width)) / 2, r.y + ICON_SIZE + 4, Math.min(d.width, r.width), d.height));
	}

	@Override
	protected void paintFigure(Graphics g) {
		// The body is inset 3 pixels on each side so the port markers at the edges stay outside
		// the rounded rectangle.
		Rectangle r = getBounds().getCopy().shrink(3, 0);
		g.setBackgroundColor(enabled == EnabledEnum.ENABLED ? ColorConstants.white : ColorConstants.lightGray);
		g.fillRoundRectangle(r, 8, 8);
		// Selection takes precedence over hover: selected is black and 2 pixels wide, hover is
		// blue, otherwise gray.
		g.setForegroundColor(selected ? ColorConstants.black : hover ? ColorConstants.blue : ColorConstants.gray);
		g.setLineWidth(selected ? 2 : 1);
		g.drawRoundRectangle(r.getResized(-1, -1), 8, 8);
		// The disabled icon is used only when the component is not enabled and a disabled icon has
		// been set; otherwise the normal icon is used, which may itself be null.
		Image image = enabled == EnabledEnum.ENABLED || disabledIcon == null ? icon : disabledIcon;
		if (image != null) {
			g.drawImage(image, r.x + (r.width - ICON_SIZE) / 2, r.y + 2);
		}
		g.setForegroundColor(ColorConstants.black);
		if (showDetails) {
			g.drawText(phase, r.x + 4, r.y + 2);
		}
		// INFO severity and severities without an icon draw no status marker.
		if (componentState != null && componentState != ConfigurationStatus2.Severity.INFO && componentState.getIcon() != null) {
			g.drawImage(componentState.getIcon(), getStatusIconBounds().getLocation());
		}
		if (displayDescription && !description.isEmpty()) {
			g.setForegroundColor(ColorConstants.darkGray);
			// The description starts below the label, but never higher than the preferred height,
			// 50 pixels from the top.
			g.drawText(description, r.x + 4, r.y + Math.max(PREFERRED_HEIGHT, componentLabel.getBounds().bottom() - r.y));
		}
		g.setBackgroundColor(ColorConstants.darkGray);
		for (PortAnchor a : inputs.keySet()) paintPort(g, a, inputs.get(a));
		for (PortAnchor a : outputs.keySet()) paintPort(g, a, outputs.get(a));
	}

	private void paintPort(Graphics g, PortAnchor anchor, Port port) {
		Rectangle r = getBounds();
		// Left markers start at the left edge and right markers 4 pixels inside the right edge,
		// centred on the anchor's vertical offset.
		int x = anchor.leftSide ? r.x : r.right() - 4, y = r.y + anchor.verticalOffset - 2;
		// Connected ports are filled; free ports get an outline whose size arguments are one
		// smaller, so both cover the same 4 by 5 pixel area.
		if (port.getConnector() != null) g.fillRectangle(x, y, 4, 5);
		else g.drawRectangle(x, y, 3, 4);
	}

	public ConnectionAnchor getOutputAnchor(Connector conn) {
		return findAnchor(outputs, conn.getOutputPort());
	}

	public ConnectionAnchor getInputAnchor(Connector conn) {
		return findAnchor(inputs, conn.getInputPort());
	}

	private static ConnectionAnchor findAnchor(Map<PortAnchor, Port> anchors, Port port) {
		for (Map.Entry<PortAnchor, Port> e : anchors.entrySet()) {
			// Ports are matched by identity, not equals; an unknown or null port yields null.
			if (e.getValue() == port) return e.getKey();
		}
		return null;
	}

	/** @return the output anchor nearest to the point (in this figure's coordinates), or null */
	public ConnectionAnchor getOutputAnchorAt(Point p) {
		return nearestAnchor(outputs, p);
	}

	public ConnectionAnchor getInputAnchorAt(Point p) {
		return nearestAnchor(inputs, p);
	}

	private ConnectionAnchor nearestAnchor(Map<PortAnchor, Port> anchors, Point p) {
		PortAnchor best = null;
		int bestDistance = Integer.MAX_VALUE;
		Rectangle r = getBounds();
		for (PortAnchor a : anchors.keySet()) {
			// Only vertical distance counts, so the x of the point is ignored. Ties keep the
			// earlier port, and an empty map returns null. With a top at y=100 and ports at
			// offsets 10 and 20, a point at y=114 picks the first port (4 against 6).
			int d = Math.abs(r.y + a.verticalOffset - p.y);
			if (d < bestDistance) {
				best = a;
				bestDistance = d;
			}
		}
		return best;
	}

	/** @return the anchor of the first output port with no edge, or null */
	public ConnectionAnchor getFreeOutputAnchor() {
		return freeAnchor(outputs);
	}

	public ConnectionAnchor getFreeInputAnchor() {
		return freeAnchor(inputs);
	}

	private static ConnectionAnchor freeAnchor(Map<PortAnchor, Port> anchors) {
		for (Map.Entry<PortAnchor, Port> e : anchors.entrySet()) {
			// Freeness is judged by the port having no connector, checked in port order.
			if (e.getValue().getConnector() == null) return e.getKey();
		}
		return null;
	}

	public String getPortName(ConnectionAnchor anchor) {
		// Inputs are checked first; an anchor that belongs to neither side gives null.
		Port port = inputs.containsKey(anchor) ? inputs.get(anchor) : outputs.get(anchor);
		return port == null ? null : port.getName();
	}

	/** @return absolute locations of the output anchors */
	public List<Point> getOutputAnchors() {
		return anchorLocations(outputs);
	}

	public List<Point> getInputAnchors() {
		return anchorLocations(inputs);
	}

	private static List<Point> anchorLocations(Map<PortAnchor, Port> anchors) {
		List<Point> ret = new ArrayList<Point>();
		for (PortAnchor a : anchors.keySet()) ret.add(a.getReferencePoint());
		return ret;
	}
}
