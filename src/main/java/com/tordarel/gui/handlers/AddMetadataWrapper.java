/*
 * Builds an undoable command that creates metadata in the given graph and names it with the "id"
 * parameter. Parameters are checked before anything runs: a missing id, an unknown type or an
 * unknown connector ID each raise ExecutionException. The metadata action is given a selection
 * provider that always reports the graph's top-level edit part, so it behaves as if the graph
 * itself were selected. The metadata is only created when the returned command executes: the
 * command runs the action, then renames the first created metadata and can assign it to the
 * connector.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.actions.AddMetadataAction;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.GraphEditPart;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLGraph;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Command wrapper that adds metadata of any type to the current graph. 
 * Parameters:<br>
 * <ul>
 * <li>id - ID under which the created metadata will be added to the graph</li>
 * <li>type - can be "internal", "external", "file", "db" or "xls", defaults to internal</li>
 * <li>connector - if provided, metadata of the corresponding connector
 * will be set to this metadata</li>
 * </ul>
 *
 */
public class AddMetadataWrapper extends AbstractWrapperHandler {

	private static final String ID_PARAM = "id";
	private static final String TYPE_PARAM = "type";
	private static final String INTERNAL = "internal";
	private static final String EXTERNAL = "external";
	private static final String FILE = "file";
	private static final String DB = "db";
	private static final String XLS = "xls";
	private static final String DBF = "dbf";
	private static final String CONNECTOR = "connector";

	@Override
	protected Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException {
		final String id = event.getParameter(ID_PARAM);
		if (id == null)
			throw new ExecutionException("Metadata ID not specified via the \"" + ID_PARAM + "\" parameter");
		final String type = event.getParameter(TYPE_PARAM);
		// A null type passes this check and is handled as "internal" below.
		if (type != null && !type.equals(INTERNAL) && !type.equals(EXTERNAL) && !type.equals(FILE) && !type.equals(DB) && !type.equals(XLS))
			throw new ExecutionException("Invalid metadata type \"" + type + "\". Must be one of "
					+ "\"" + INTERNAL + "\", "
					+ "\"" + EXTERNAL + "\", "
					+ "\"" + FILE + "\", "
					+ "\"" + DB + "\", "
					+ "\"" + XLS + "\".");
		
		final GraphEditor editor = graph.getGraphEditor();
		final AddMetadataAction action;
		// The boolean argument is true only for "external"; each other type picks its own
		// ActionType with false.
		if (type == null || type.equals(INTERNAL)) {
			action = new AddMetadataAction(editor, false, AddMetadataAction.ActionType.HAND_METADATA);
		} else if (type.equals(EXTERNAL)) {
			action = new AddMetadataAction(editor, true, AddMetadataAction.ActionType.HAND_METADATA);
		} else if (type.equals(FILE)) {
			action = new AddMetadataAction(editor, false, AddMetadataAction.ActionType.FILE_METADATA);
		} else if (type.equals(DB)) {
			action = new AddMetadataAction(editor, false, AddMetadataAction.ActionType.DB_METADATA);
		} else if (type.equals(XLS)) {
			action = new AddMetadataAction(editor, false, AddMetadataAction.ActionType.XLS_METADATA);
		} else if (type.equals(DBF)) {
			action = new AddMetadataAction(editor, false, AddMetadataAction.ActionType.DBF_METADATA);
		} else {
			action = null;
			assert(false) : "Invalid metadata type";
		}
		String connectorId = event.getParameter(CONNECTOR);
		final Connector connector;
		// The connector parameter is optional; a null connector means the created metadata is not
		// assigned to any connector.
		if (connectorId != null) {
			connector = (Connector) graph.getElement(connectorId);
			if (connector == null)
				throw new ExecutionException("Connector not found, ID: " + connectorId);
		} else {
			connector = null;
		}

		// The graph edit part is looked up now so that a missing one fails here, before any
		// command is returned.
		final EditPart graphEditPart = findGraphEditPart(editor.getGraphicalViewer().getRootEditPart());
		if (graphEditPart == null)
			throw new ExecutionException("The main graph edit part no found");
		action.setSelectionProvider(new DummySelectionProvider(graphEditPart));
		
		// Runs after setSelectionProvider, so the update sees the graph edit part supplied above.
		action.update();
		
		return new Command() {
			@Override
			public void execute() {
				action.run();
				// If the action produced no metadata, the array is empty and neither the ID nor
				// the connector is changed.
				if (action.getLastMetadata().length > 0)
					action.getLastMetadata()[0].setId(id);
				if (connector != null && action.getLastMetadata().length > 0)
					connector.setMetadata(action.getLastMetadata()[0]);
			}			
		};
	}
	
	/**
	 * Returns the first child of the root that is a GraphEditPart, in the root's child order, or
	 * null when there is none.
	 */
	private EditPart findGraphEditPart(RootEditPart root) {
		@SuppressWarnings("rawtypes")
		List children = root.getChildren();
		for (Object child : children) {
			if (child instanceof GraphEditPart)
				return (GraphEditPart) child;
		}
		return null;
	}
	
	/**
	 * Gives the action a fixed, one-element selection. The selection never changes, so listener
	 * registration and setSelection are ignored.
	 */
	private final static class DummySelectionProvider implements ISelectionProvider {
		
		private final EditPart graphEditPart;

		private DummySelectionProvider(EditPart graphEditPart) {
			this.graphEditPart = graphEditPart;
		}

		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			// dummy method, do nothing
		}
		
		public ISelection getSelection() {
			// A new selection holding only the graph edit part is built on each call.
			return new StructuredSelection(graphEditPart);
		}
		
		public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			// dummy method, do nothing
		}
		
		public void setSelection(ISelection selection) {
			// dummy method, do nothing
		}
	}
	
}
