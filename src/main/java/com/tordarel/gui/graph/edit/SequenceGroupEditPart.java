/*
 * Represents the fixed "Sequences" group node in the tree, whose children are the graph's
 * sequences. While active it listens to the graph's "sequences" property and adds or removes one
 * child edit part per change instead of rebuilding all children. The installed policies handle
 * adding children and creating new sequences through the sequence factory.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.ElementFactory;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.TreeGroup;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.swt.graphics.Image;

public class SequenceGroupEditPart extends ContainerEditPart implements PropertyChangeListener {

	/**
	 * The icon path resource is created once when the class loads, and its image is fetched from
	 * the shared IconRegistry.
	 */
	private final static TextResource iconResource = GraphEditor.getResources().createText("SequenceTreeGroupEditPart.Icon", "icons/sequence-group-16.png");

	private final static Image icon = IconRegistry.getImage(iconResource.toString());

	public SequenceGroupEditPart(Object model) {
		super(model);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy(EditPolicy.CONTAINER_ROLE, new AddChildrenEditPolicy());

		ElementFactory graphFactory = ElementFactory.getInstance();
		installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, new ElementCreationPolicy(null, graphFactory.getSequenceFactory()));
	}

	@Override
	public void activate() {
		super.activate();
		ETLGraph graph = ((TreeGroup) getModel()).getGraph();
		graph.addPropertyChangeListener("sequences", this);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		ETLGraph graph = ((TreeGroup) getModel()).getGraph();
		graph.removePropertyChangeListener("sequences", this);
	}

	public void propertyChange(PropertyChangeEvent change) {
		if ("sequences".equals(change.getPropertyName())) {
			// A null old value means a sequence was added, and the child is inserted at that
			// sequence's index in the graph list so tree order matches getModelChildren. A null
			// new value means a removal, and the child is found in the viewer's edit-part registry
			// by its model.
			if (change.getOldValue() == null) {
				ETLGraph graph = ((TreeGroup) getModel()).getGraph();
				addChild(createChild(change.getNewValue()), graph.getSequences().indexOf(change.getNewValue()));
			} else if (change.getNewValue() == null) {
				GraphSequence seq = (GraphSequence) change.getOldValue();
				removeChild((EditPart) getViewer().getEditPartRegistry().get(seq));
			}
		}
	}

	@Override
	public List getModelChildren() {
		ETLGraph graph = ((TreeGroup) getModel()).getGraph();
		return graph.getSequences();
	}

	@Override
	protected void refreshVisuals() {
		setWidgetImage(icon);
		setWidgetText("Sequences");
	}
}
