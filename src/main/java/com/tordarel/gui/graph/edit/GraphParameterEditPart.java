/*
 * Shows one graph parameter as a leaf in a GEF tree viewer. The item's text and image come from a
 * GraphParameterTreeNode that is refilled from the model on every refreshVisuals call. While the
 * part is active it listens to the parameter, so any property change repaints the item. Open
 * (double-click) requests run the EditGraphParameter action, and the Properties view gets an
 * ElementPropertySource for the parameter.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.actions.EditGraphParameterAction;
import com.tordarel.gui.GraphParameterTreeNode;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.propertytoolkit.ElementPropertySource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.views.properties.IPropertySource;

public class GraphParameterEditPart extends BaseTreeEditPart implements PropertyChangeListener {

	private final GraphParameterTreeNode labeler = new GraphParameterTreeNode();

	public GraphParameterEditPart(Object model) {
		super(model);
	}

	/**
	 * Use ElementPropertySource to show properties of the parameter in Properties view.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class c) {
		if (c == IPropertySource.class) {
			return new ElementPropertySource((ElementBase) getModel());
		} else {
			return super.getAdapter(c);
		}
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new GraphParameterComponentEditPolicy());
	}

	/**
	 * A parameter has no children, so it is always a leaf in the tree.
	 */
	protected List getModelChildren() {
		return Collections.EMPTY_LIST;
	}

	@Override
	public void performRequest(Request req) {
		if (req.getType() == RequestConstants.REQ_OPEN) {
			// The action runs only when enabled, and the static clickedTreeEditPart is set first
			// so the action can find which part was opened.
			EditGraphParameterAction editAction = (EditGraphParameterAction) EditPartUtil.getAction(this, "EditGraphParameter");
			if (editAction.isEnabled()) {
				// the action works on the clicked tree edit part
    			ContainerEditPart.clickedTreeEditPart = this;
    			editAction.run();
			}
		} else {
			super.performRequest(req);
		}
	}

	@Override
	public boolean understandsRequest(Request req) {
		// Claiming open requests here is what lets performRequest receive them.
		if (req.getType() == RequestConstants.REQ_OPEN)
			return true;
		else
			return super.understandsRequest(req);
	}

	protected void refreshVisuals() {
		final GraphParameter param = (GraphParameter) getModel();
		TreeItem item = (TreeItem) getWidget();

		labeler.setParameter(param);
		Image image = labeler.getImage();
		// The item may be null before the widget exists; the image background is set to the tree's
		// background so the icon blends in.
		if (image!= null && item != null) {
			image.setBackground(item.getParent().getBackground());
		}
		setWidgetImage(image);
		setWidgetText(labeler.getLabel());
	}

	@Override
	public void activate() {
		super.activate();
		((GraphParameter)getModel()).addPropertyChangeListener(this);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		((GraphParameter)getModel()).removePropertyChangeListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		refreshVisuals();
	}

}
