/*
 * Outline leaf for one GraphMetadata. It shows an icon for internal or external metadata and the
 * label "name (id:id)", refreshes on any property change while active, and gives the Properties
 * view an ElementPropertySource. An open request records this part in
 * ContainerEditPart.clickedTreeEditPart and then runs the editor's EditMetadataAction.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.propertytoolkit.ElementPropertySource;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Outline item of one graph metadata (internal or external); opening it edits the metadata.
 */
public class MetadataTreeEditPart extends BaseTreeEditPart implements PropertyChangeListener {

	/**
	 * Both icons are loaded once and shared by every instance.
	 */
	private static final Image icon = IconRegistry.getImage("icons/metadata-16.png");
	private static final Image externalIcon = IconRegistry.getImage("icons/metadata-external-16.png");

	public MetadataTreeEditPart(Object model) {
		super(model);
	}

	private GraphMetadata getMetadata() {
		return (GraphMetadata) getModel();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class c) {
		// A new property source is built on every request for one.
		return c == IPropertySource.class ? new ElementPropertySource(getMetadata()) : super.getAdapter(c);
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new GraphComponentEditPolicy());
	}

	@Override
	protected List<?> getModelChildren() {
		// A metadata item has no children in the outline.
		return Collections.EMPTY_LIST;
	}

	@Override
	public void activate() {
		super.activate();
		getMetadata().addPropertyChangeListener(this);
	}

	@Override
	public void deactivate() {
		getMetadata().removePropertyChangeListener(this);
		super.deactivate();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Any property change redraws the icon and label.
		refreshVisuals();
	}

	@Override
	public void performRequest(Request req) {
		if (req.getType() == RequestConstants.REQ_OPEN) {
			IAction editAction = EditPartUtil.getAction(this, "EditMetadataAction");
			// When the action is disabled, opening does nothing. clickedTreeEditPart is set just
			// before run, so it refers to this part while the action runs.
			if (editAction.isEnabled()) {
				ContainerEditPart.clickedTreeEditPart = this;
				editAction.run();
			}
		} else {
			super.performRequest(req);
		}
	}

	@Override
	public boolean understandsRequest(Request req) {
		// Declaring open understood makes GEF pass open requests to performRequest.
		return req.getType() == RequestConstants.REQ_OPEN || super.understandsRequest(req);
	}

	@Override
	protected void refreshVisuals() {
		setWidgetImage(getMetadata().isExternal() ? externalIcon : icon);
		// Metadata named "Customer" with id "Meta0" is labelled "Customer (id:Meta0)".
		setWidgetText(getMetadata().getName() + " (id:" + getMetadata().getId() + ")");
	}
}
