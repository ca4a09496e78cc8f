/*
 * Tree edit part for one external parameter file: its model is a TreeGroup whose value is compared
 * with each parameter's file, and its children are the graph's external parameters from that file,
 * sorted by name. While active it listens to the graph's parameters property and adds or removes
 * child parts for this file's parameters. Its icon gets a lock decoration when any child parameter
 * is locked. A double-click runs the EditGraphParameter action after recording this part in
 * ContainerEditPart.clickedTreeEditPart.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.actions.EditGraphParameterAction;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.TreeGroup;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Tree edit part for a group of external graph parameters stored in one file.
 */
public class GraphParameterExternTreeGroupEditPart extends ContainerEditPart implements PropertyChangeListener {
	
	/**
	 * The icon path comes from the editor's text resources and the image from the icon registry,
	 * both resolved once for the class.
	 */
	private final static TextResource iconResource = 
			GraphEditor.getResources().createText("GraphParameterExternTreeGroupEditPart.Icon", "icons/parameter-file-16.png");
	private final static Image icon = IconRegistry.getImage(iconResource.toString());

	public GraphParameterExternTreeGroupEditPart(Object model) {
		super(model);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		// Installed after super, so it replaces any container-role policy set there.
		installEditPolicy(EditPolicy.CONTAINER_ROLE, new GraphContainerEditPolicy());
	} 
	
	@Override
	public void performRequest(Request req) {
		if (req.getType() == RequestConstants.REQ_OPEN) {
			EditGraphParameterAction editAction = (EditGraphParameterAction) EditPartUtil.getAction(this, "EditGraphParameter");
			if (editAction.isEnabled()) {
				// The static field tells the action which group was opened; it is set just before
				// run so the action sees this part.
				ContainerEditPart.clickedTreeEditPart = this;
				editAction.run();
			}
		} else {
			super.performRequest(req);
		}
	}
	@Override
	public boolean understandsRequest(Request req) {
		if (req.getType() == RequestConstants.REQ_OPEN) {
			// Open is claimed unconditionally; performRequest still skips the action when it is
			// disabled.
			return true;
		}
		return super.understandsRequest(req);
	}
	
	public DragTracker getDragTracker(Request req) {
		return new TreeSelectionTracker(this);
	}
	
	@Override
	public void activate() {
		super.activate();
		// Only the parameters property of the owning graph is observed; deactivate removes the
		// same registration.
		ETLGraph graph = ((TreeGroup) getModel()).getGraph();
		graph.addPropertyChangeListener("parameters", this);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		ETLGraph graph = ((TreeGroup) getModel()).getGraph();
		graph.removePropertyChangeListener("parameters", this);
	}	
	
	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();

		// The cast assumes the widget is a TreeItem, not the Tree itself.
		TreeItem widget = (TreeItem) getWidget();
		Image image = icon;

		if (image != null && widget != null) {
			image.setBackground(widget.getParent().getBackground());
			
			List modelChildren = getModelChildren();
			// Example: children A (unlocked) and B (locked) give hasLocked true, so the file icon
			// is drawn with the lock decoration.
			boolean hasLocked = false;
			if (modelChildren != null) {
				// determine whether this File contains locked graph parameters
				for (GraphParameter parameter: (List<GraphParameter>) modelChildren) {
					if (parameter.isLocked()) hasLocked = true;
				}
			}

			image = com.tordarel.gui.utils.LockIconDecorator.decorateIcon(hasLocked, image, GraphParameterExternTreeGroupEditPart.class);
		}
		// When the icon or widget is null, the undecorated value is set.
		setWidgetImage(image);
	}
	
	public void propertyChange(PropertyChangeEvent change) {
		if ("parameters".equals(change.getPropertyName())) {
			if (change.getOldValue() == null) {
				// new parameter added
				GraphParameter graphParameter = (GraphParameter) change.getNewValue();
				// A parameter belongs here when it is external and its file's string form equals
				// the group's value; every file group receives the same graph event, so the others
				// ignore it.
				if (graphParameter.isExternal() && graphParameter.getFile().toString().equals(((TreeGroup) getModel()).getValue())) {
					addChild(createChild(change.getNewValue()), -1);
				}
			} else if (change.getNewValue() == null) {
				// a graph parameter has been deleted
				GraphParameter graphParameter = (GraphParameter) change.getOldValue();
				// skip when this part is no longer attached to a parent
				if (getParent() != null && graphParameter.isExternal() && graphParameter.getFile().toString().equals(((TreeGroup) getModel()).getValue())) {
					removeChild((EditPart) getViewer().getEditPartRegistry().get(graphParameter));
				}
			}
		}
	}
	
	@Override
	public List getModelChildren() {
		ETLGraph graph = ((TreeGroup) getModel()).getGraph();
		// Parameters are fetched from the graph on every call and sorted in place, so the returned
		// list must be modifiable.
		List<GraphParameter> ret = graph.getExternGraphParameters(new ExString(((TreeGroup) getModel()).getValue()));
		Collections.sort(ret, new Comparator<GraphParameter>() {
			public int compare(GraphParameter o1, GraphParameter o2) {
				String n1 = o1.getName().getValue();
				String n2 = o2.getName().getValue();
				// String.compareTo orders case-sensitively, so "Zeta" sorts before "alpha".
				return n1.compareTo(n2);
			}
		});
		return ret;
	}
}
