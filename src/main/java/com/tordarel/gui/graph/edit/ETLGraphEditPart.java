/*
 * Tree edit part for the "Lookups" node of a graph. Its children are the graph's lookup tables,
 * kept in step through the graph's "lookupTables" property while the part is active. Its policies
 * accept dropped children and dropped files ending in ".cfg", and a drag source listener lets
 * lookup tables be dragged out of the tree. A newly added table is inserted at its list index,
 * then revealed and selected.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.DBConnectionDragListener;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.TreeGroup;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.swt.graphics.Image;

public class ETLGraphEditPart extends ContainerEditPart implements
		PropertyChangeListener {
	
	private final static TextResource iconResource = GraphEditor.getResources().
		createText("LookupTableTreeGroupEditPart.Icon", "icons/lookup-group-16.png");
	
	private final static Image icon = IconRegistry.getImage(iconResource.toString());

	public ETLGraphEditPart(Object model) {
		super(model);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy(EditPolicy.CONTAINER_ROLE,
				new AddChildrenEditPolicy());
		// The anonymous policy limits the accepted file extensions to the single entry ".cfg".
		installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, new ElementCreationPolicy() {
			@Override
			protected String[] getAcceptedExtensions() {
				String[] s = new String[1];
				s[0] = ".cfg";
				return s;
			}
		});
		/* Add control for drag'n'drop of lookup tables */
		DBConnectionDragListener dragListener = new DBConnectionDragListener(
				getViewer(), "lookupTable", LookupTable.class);
		// The listener is registered on the viewer itself, not on this part, with "lookupTable"
		// and the LookupTable class as its arguments.
		getViewer().addDragSourceListener(dragListener);
	}

	@Override
	public void activate() {
		super.activate();
		ETLGraph graph = ((TreeGroup) getModel()).getGraph();
		graph.addPropertyChangeListener("lookupTables", this);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		ETLGraph graph = ((TreeGroup) getModel()).getGraph();
		graph.removePropertyChangeListener("lookupTables", this);
	}

	public void propertyChange(PropertyChangeEvent change) {
		if ("lookupTables".equals(change.getPropertyName())) {
			// A null old value means an addition and a null new value a removal. The child's index
			// comes from the graph's current list, so a table at position 0 becomes the first
			// child.
			if (change.getOldValue() == null) {
				ETLGraph graph = ((TreeGroup) getModel()).getGraph();
				EditPart childPart = createChild(change.getNewValue());
				addChild(childPart, graph.getLookupTables()
						.indexOf(change.getNewValue()));
				((TreeViewer) getViewer()).reveal(childPart);
				((TreeViewer) getViewer()).select(childPart); 
			} else if (change.getNewValue() == null) {
				LookupTable lookup = (LookupTable) change.getOldValue();
				// The removed table's edit part is found through the viewer registry, which maps
				// model objects to their parts.
				removeChild((EditPart) getViewer().getEditPartRegistry().get(
						lookup));
			}
		}
	}

	@Override
	public List getModelChildren() {
		ETLGraph graph = ((TreeGroup) getModel()).getGraph();
		return graph.getLookupTables();
	}

	@Override
	protected void refreshVisuals() {
		// The icon and text are fixed, so the node shows nothing about the state of its children.
		setWidgetImage(icon);
		setWidgetText("Lookups");
	}
}
