/*
 * Outline node for the graph's top-level metadata and metadata groups, taken from
 * getRootMetaElements. While active it listens to the graph's metadata and metadata-directory
 * properties and adds or removes one child edit part for each top-level element added or removed,
 * instead of rebuilding all children. Drops go to MetadataDropEditPolicy in the container role.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.MetaElement;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.swt.graphics.Image;

/**
 * Outline node "Metadata": its children are the graph's top-level metadata and metadata groups;
 * files and metadata dropped on it become or move to top-level metadata.
 */
public class MetadataTreeGroupEditPart extends ContainerEditPart implements PropertyChangeListener {

	private static final Image icon = IconRegistry.getImage("icons/metadata-group-16.png");

	public MetadataTreeGroupEditPart(Object model) {
		super(model);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		// This replaces any container policy that the superclass installed.
		installEditPolicy(EditPolicy.CONTAINER_ROLE, new MetadataDropEditPolicy());
	}

	@Override
	public void activate() {
		super.activate();
		getGraph().addPropertyChangeListener(ETLGraph.METADATA_PROPERTY, this);
		getGraph().addPropertyChangeListener(ETLGraph.METADATA_DIR_PROPERTY, this);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		getGraph().removePropertyChangeListener(ETLGraph.METADATA_PROPERTY, this);
		getGraph().removePropertyChangeListener(ETLGraph.METADATA_DIR_PROPERTY, this);
	}

	/** Top-level elements (no parent group) added to or removed from the graph. */
	public void propertyChange(PropertyChangeEvent change) {
		// An addition has a null old value. Only elements without a parent group become children
		// here, inserted at their index in the model list so the outline keeps its order.
		if (change.getOldValue() == null && ((MetaElement) change.getNewValue()).getParent() == null) {
			addChild(createChild(change.getNewValue()), getModelChildren().indexOf(change.getNewValue()));
		} else if (change.getNewValue() == null && ((MetaElement) change.getOldValue()).getParent() == null) {
			// A removal has a null new value, and its edit part is found by model in the viewer's
			// registry. Events where both values are set, and elements inside a group, are
			// ignored.
			removeChild((EditPart) getViewer().getEditPartRegistry().get(change.getOldValue()));
		}
	}

	@Override
	public List<MetaElement> getModelChildren() {
		return getGraph().getRootMetaElements();
	}

	@Override
	protected void refreshVisuals() {
		setWidgetImage(icon);
		setWidgetText("Metadata");
	}
}
