/*
 * Shows the graph as a freeform layer whose children are its component groups, then its
 * components, then its notes. While active it listens to the graph and rebuilds its children when
 * one of those three lists changes. It also adapts to SnapToHelper, combining geometry and grid
 * snapping as the viewer's properties say.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.model.ETLGraph;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.gef.CompoundSnapToHelper;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.SnapToHelper;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;

/**
 * Edit part of the graph canvas: its children are the component groups, components and notes of
 * the graph, laid out freely; it follows additions and removals of them in the graph.
 */
public class GraphEditPart extends AbstractGraphicalEditPart implements PropertyChangeListener {

	private ETLGraph getGraph() {
		return (ETLGraph) getModel();
	}

	@Override
	protected IFigure createFigure() {
		FreeformLayer layer = new FreeformLayer();
		// The layout policy below casts the content pane's layout to XYLayout, which
		// FreeformLayout extends, so this layout must stay an XYLayout.
		layer.setLayoutManager(new FreeformLayout());
		return layer;
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new GraphXYLayoutPolicy((XYLayout) getContentPane().getLayoutManager()));
	}

	@Override
	protected List<Object> getModelChildren() {
		// refreshChildren orders the child edit parts by this list, so groups come first and notes
		// last, and later figures are drawn over earlier ones.
		List<Object> children = new ArrayList<Object>(getGraph().getComponentGroups());
		children.addAll(getGraph().getComponents());
		children.addAll(getGraph().getNotes());
		return children;
	}

	@Override
	public void activate() {
		super.activate();
		// The listener is registered only while the part is active. deactivate removes it before
		// the superclass runs, so change events stop refreshing a part that is being deactivated.
		getGraph().addPropertyChangeListener(this);
	}

	@Override
	public void deactivate() {
		getGraph().removePropertyChangeListener(this);
		super.deactivate();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String prop = evt.getPropertyName();
		// Other graph properties are ignored because only these three lists supply children.
		if (ETLGraph.COMPONENTS_PROPERTY.equals(prop) || ETLGraph.NOTES_PROPERTY.equals(prop) || ETLGraph.COMPONENT_GROUPS_PROPERTY.equals(prop)) {
			refreshChildren();
		}
	}

	/** Snapping to the grid and to other elements, as the viewer's snap settings say. */
	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		if (adapter == SnapToHelper.class) {
			List<SnapToHelper> helpers = new ArrayList<SnapToHelper>();
			// Each helper is added only when its viewer property is Boolean.TRUE, so a missing
			// property counts as off. With both switched on, geometry comes before grid in the
			// compound.
			if (Boolean.TRUE.equals(getViewer().getProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED))) helpers.add(new SnapToGeometry(this));
			if (Boolean.TRUE.equals(getViewer().getProperty(SnapToGrid.PROPERTY_GRID_ENABLED))) helpers.add(new SnapToGrid(this));
			// When neither kind of snapping is on, the answer is null and no snapping happens.
			return helpers.isEmpty() ? null : new CompoundSnapToHelper(helpers.toArray(new SnapToHelper[helpers.size()]));
		}
		return super.getAdapter(adapter);
	}
}
