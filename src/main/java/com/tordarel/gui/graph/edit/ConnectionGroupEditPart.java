/*
 * Tree edit part for the connections group; its children are the graph's connections, reached
 * through the TreeGroup model's graph. While active it listens to the graph's "connections"
 * property and adds or removes single child parts instead of rebuilding all children. Its policies
 * install a drag source for DBConnection objects and a drag policy that builds elements from a
 * dropped file path through ElementFactory.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.DBConnectionDragListener;
import com.tordarel.gui.ElementFactory;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.TreeGroup;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.swt.graphics.Image;

public class ConnectionGroupEditPart extends ContainerEditPart implements PropertyChangeListener {

	private static final TextResource iconResource = GraphEditor.getResources().createText("DBConnections.Icon", "icons/connection-group-16.png");
	
	/**
	 * Loaded once when the class is initialised, and shared by every connections group part.
	 */
	private static final Image icon = IconRegistry.getImage(iconResource.toString());
	
	private static final Log log = LogFactory.getLog(ConnectionGroupEditPart.class);
	
	public ConnectionGroupEditPart(Object model) {
		super(model);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();

		// With this container policy, plain add requests on this group become
		// AddConnectionCommand.
		installEditPolicy(EditPolicy.CONTAINER_ROLE, new ContainerCreateEditPolicy());

		DBConnectionDragListener dbConnectionDragListener = new DBConnectionDragListener(getViewer(), "dbConnection", DBConnection.class);
		// A new drag-source listener is added to the viewer each time policies are created for
		// this part.
		getViewer().addDragSourceListener(dbConnectionDragListener);
		
		installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, new ElementCreationPolicy() {
			@Override
			protected ElementBase[] createElementsFor(ExString filePath, ETLGraph graph, boolean forceCreation) {
				ElementFactory graphFactory = ElementFactory.getInstance();
				
				// Delegates to the singleton factory and passes forceCreation through unchanged.
				return graphFactory.createElements(graph, filePath, forceCreation);
			}
		});
	}

	@Override
	public void activate() {
		super.activate();
		
		ETLGraph graph = ((TreeGroup)getModel()).getGraph();
		// Listens to one property only; deactivate removes the same listener, so the graph stops
		// notifying this part once it is inactive.
		graph.addPropertyChangeListener("connections", this);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		
		ETLGraph graph = ((TreeGroup)getModel()).getGraph();
		graph.removePropertyChangeListener("connections", this);
	}

	public void propertyChange(PropertyChangeEvent change) {
		if ("connections".equals(change.getPropertyName())) {
			// No old value means an insertion: the new part goes at the connection's index in the
			// graph's list, so tree order matches model order, e.g. a connection stored third gets
			// index 2. No new value means a removal, and the part is found through the viewer's
			// registry by its model. Events with both values set are ignored.
			if (change.getOldValue() == null) {
				ETLGraph graph = ((TreeGroup)getModel()).getGraph();
				addChild(createChild(change.getNewValue()), graph.getConnections().indexOf(change.getNewValue()));
			} else if (change.getNewValue() == null) {
				Connection connection = (Connection)change.getOldValue();
				removeChild((EditPart)getViewer().getEditPartRegistry().get(connection));
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List getModelChildren() {
		ETLGraph graph = ((TreeGroup)getModel()).getGraph();
		// Returns the graph's own list, so the children follow the model list.
		return graph.getConnections();
	}

	@Override
	protected void refreshVisuals() {
		// The label is fixed and does not depend on how many connections the group holds.
		this.setWidgetImage(icon);
        this.setWidgetText("Connections");		
	}
}
