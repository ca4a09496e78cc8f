/*
 * A named frame of adjustable size drawn on the canvas, whose location and size are kept as
 * private copies and handed out as copies. Each real change fires a property change under the
 * descriptor's property names. Moving the frame without the resize flag also shifts every graph
 * component whose location lay inside its old bounds, skipping components whose figure shows as
 * selected in the open editor. The background colour is not a field but is kept in the element's
 * property map.
 */
package com.tordarel.gui.model;

import com.tordarel.gui.graph.figures.ComponentFigure;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.GraphicsDescriptor;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;

/**
 * A named frame drawn on the canvas around a set of components. Moving it (not resizing) moves the
 * components lying in it, except selected ones, which the same drag moves itself.
 */
public class ComponentGroup extends ElementBase implements LocatedElement, Locatable {

	public static final String PROP_NAME = GraphicsDescriptor.name.getName();
	public static final String PROP_DESCRIPTION = GraphicsDescriptor.description.getName();
	public static final String PROP_LOCATION = GraphicsDescriptor.location.getName();
	public static final String PROP_SIZE = GraphicsDescriptor.size.getName();
	public static final String PROP_BACKGROUND = GraphicsDescriptor.backgroundColor.getName();

	private Point location = new Point();
	/**
	 * A new group starts at the origin with a 200 by 150 frame.
	 */
	private Dimension size = new Dimension(200, 150);

	public ComponentGroup(String id) {
		super(id, ComponentRegistry.GRAPHICS_DESCRIPTOR);
	}

	@Override
	public ComponentGroup createCopy() {
		ComponentGroup ret = new ComponentGroup(null);
		copyTo(ret);
		// The getters return copies, so the copy never shares a mutable Point or Dimension with
		// the original.
		ret.location = getLocation();
		ret.size = getSize();
		return ret;
	}

	public Point getLocation() {
		return new Point(location);
	}

	public void setLocation(Point location) {
		setLocation(location, false);
	}

	public void setLocation(Point location, boolean resize) {
		// An unchanged location returns early, so no component moves and no event fires.
		if (this.location.equals(location)) return;
		// With resize true, or with no graph, only the frame moves. For example, moving a group
		// from (10,10) to (30,40) shifts a contained component at (50,60) by (20,30), to (70,90).
		if (!resize && getGraph() != null) {
			// The bounds are built from the old location before it is replaced, so the components
			// found are those inside the frame's previous position.
			Rectangle bounds = new Rectangle(this.location, size);
			for (ETLComponent component : getGraph().getComponents()) {
				if (bounds.contains(component.getLocation()) && !isSelected(component)) {
					component.setLocation(component.getLocation().translate(location.x - this.location.x, location.y - this.location.y));
				}
			}
		}
		Point old = this.location;
		// The location is stored as a copy, so later changes to the caller's Point do not move the
		// frame; the event carries the caller's point as the new value.
		this.location = new Point(location);
		firePropertyChange(PROP_LOCATION, old, location);
	}

	private boolean isSelected(ETLComponent component) {
		// With no editor open, nothing counts as selected and every contained component moves.
		if (getGraph().getGraphEditor() == null) return false;
		// Looks up the edit part the viewer registered for this model object. A component is
		// skipped only if that part is graphical and its figure is a ComponentFigure that reports
		// itself selected.
		Object part = getGraph().getGraphEditor().getGraphicalViewer().getEditPartRegistry().get(component);
		return part instanceof GraphicalEditPart && ((GraphicalEditPart) part).getFigure() instanceof ComponentFigure
				&& ((ComponentFigure) ((GraphicalEditPart) part).getFigure()).isSelected();
	}

	public Dimension getSize() {
		return new Dimension(size);
	}

	public void setSize(Dimension size) {
		// Resizing never moves components, and an equal size fires no event.
		if (this.size.equals(size)) return;
		Dimension old = this.size;
		this.size = new Dimension(size);
		firePropertyChange(PROP_SIZE, old, size);
	}

	/** The background colour set in the properties, light grey by default. */
	public Color getBackgroundColor() {
		Object color = getPropertyValue(PROP_BACKGROUND);
		// Any value that is not a Color, including an unset one, gives light grey.
		return color instanceof Color ? (Color) color : ColorConstants.lightGray;
	}

	public void setBackgroundColor(Color color) {
		setPropertyValue(PROP_BACKGROUND, color);
	}
}
