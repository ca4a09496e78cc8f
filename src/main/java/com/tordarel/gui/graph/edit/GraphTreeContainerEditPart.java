/*
 * Root tree edit part for an ETLGraph. It shows eight TreeGroup children, one per category, built
 * on first request and reused after that. It installs AddElementEditPolicy for container adds, a
 * root component policy when it sits directly under the root part, and a drop-target listener on
 * activation.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.ComponentDropTargetListener;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.TreeGroup;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;

public class GraphTreeContainerEditPart extends ComponentEditPart {

	/**
	 * Cache of the group models; it is filled only while empty, so refreshes reuse the same
	 * TreeGroup objects.
	 */
	List children = new ArrayList(8);

	public GraphTreeContainerEditPart(Object model) {
		super(model);
	}

	protected void createEditPolicies() {
		super.createEditPolicies();
		// Handles adding elements to this GraphEditPart
		installEditPolicy(EditPolicy.CONTAINER_ROLE, new AddElementEditPolicy());
		// The top-level part of the tree cannot be deleted
		if (getParent() instanceof RootEditPart)
			installEditPolicy(EditPolicy.COMPONENT_ROLE,new RootComponentEditPolicy());
	}

	@Override
	public void activate() {
		super.activate();
		// A new drop-target listener is added to the viewer on every activation.
		getViewer().addDropTargetListener(new ComponentDropTargetListener(getViewer()));
	}

	protected ETLGraph getGraph() {
		return (ETLGraph) getModel();
	}

	protected List getModelChildren() {
		// The order of these adds sets the order of the groups in the tree.
		if (children.isEmpty()) {
			children.add(new TreeGroup(getGraph(), "component"));
			children.add(new TreeGroup(getGraph(), "metadata"));
			children.add(new TreeGroup(getGraph(), "connection"));
			children.add(new TreeGroup(getGraph(), "parameter"));
			children.add(new TreeGroup(getGraph(), "sequence"));
			children.add(new TreeGroup(getGraph(), "lookupTable"));
			children.add(new TreeGroup(getGraph(), "note"));
			children.add(new TreeGroup(getGraph(), "dictionary"));
		}
		return children;
	}

	protected EditPart createChild(Object model) {
		return super.createChild(model);
	}

	public void propertyChange(PropertyChangeEvent change) {
		if (change.getPropertyName().equals("groups")) {
			if (change.getOldValue() == null) {
				// A "groups" event with no old value appends the new child at the end (-1); other
				// "groups" events are ignored, and any other property refreshes only the visuals.
				addChild(createChild(change.getNewValue()), -1);
			} 
		}else {
			refreshVisuals();
		}
	}


}
