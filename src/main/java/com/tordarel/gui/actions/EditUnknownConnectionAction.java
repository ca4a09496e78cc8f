/*
 * Lets the user edit the one selected unknown connection in a dialog and then swaps the edited
 * connection into the graph. run hands the dialog a copy of the connection, so the live model
 * stays unchanged if the dialog is cancelled. On confirmation it asks the selected edit part for a
 * delete command and an add command and points them at the old and the edited connection. Both
 * then run as one compound command, so a single undo restores the original.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.AddConnectionCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectionEditPart2;
import com.tordarel.gui.jface.dialogs.EditUnknownConnectionDialog;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.UnknownConnection;
import com.tordarel.gui.utils.IconRegistry;

import java.util.List;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class EditUnknownConnectionAction extends SelectionAction {

	private static final TextResource nameResource = GraphEditor.getResources().createText(EditUnknownConnectionAction.class.getSimpleName() + ".Name",
			"Edit Unknown Connection");

	private static final TextResource commandTitleResource = GraphEditor.getResources().createText(EditUnknownConnectionAction.class.getSimpleName() + ".CommandTitle", "Edit Unknown Connection");

	private static final TextResource iconResource = GraphEditor.getResources().createText("EditDBConnectionAction.Icon",
			"icons/gear.gif");

	public static final String actionId = "EditUnknownConnectionAction";

	/**
	 * Reused on every run; the edit part's answer to this request is cast to DeleteElementCommand,
	 * so the edit part must return that type for REQ_DELETE.
	 */
	private final Request deleteRequest = new Request(org.eclipse.gef.RequestConstants.REQ_DELETE);
	
	/**
	 * The edit part's answer to this request is cast to AddConnectionCommand, which run then fills
	 * with the edited connection and the target graph.
	 */
	private final Request addChildrenRequest = new Request(org.eclipse.gef.RequestConstants.REQ_ADD);
	
	public EditUnknownConnectionAction(IWorkbenchPart part) {
		super(part);
		setId(actionId);
		setText(nameResource.toString());
		setToolTipText(nameResource.toString());
		setImageDescriptor(IconRegistry.getDescriptor(iconResource.toString()));
		setDisabledImageDescriptor(IconRegistry.getDescriptor(iconResource.toString()));
	}

	@Override
	protected boolean calculateEnabled() {
		List selected = getSelectedObjects();
		// run casts the model to UnknownConnection, so it relies on this check allowing exactly
		// one ConnectionEditPart2 whose model is an UnknownConnection.
		return selected.size() == 1 && selected.get(0) instanceof ConnectionEditPart2
				&& ((ConnectionEditPart2) selected.get(0)).getModel() instanceof UnknownConnection;
	}

	@Override
	public void run() {
		ConnectionEditPart2 editPart = (ConnectionEditPart2) getSelectedObjects().get(0);

		UnknownConnection oldConnection = (UnknownConnection) editPart.getModel();

		UnknownConnection oldConnectionCopy = oldConnection.createCopy();
		// The copy takes the original's id, so the connection the dialog edits carries the same id
		// as the one it will replace.
		oldConnectionCopy.setId(oldConnection.getId());
		
		EditUnknownConnectionDialog dialog = new EditUnknownConnectionDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				oldConnectionCopy);
		dialog.create();
		// Cancelling returns before any command is built, leaving the graph untouched.
		if (dialog.open() == Window.CANCEL) {
			return;
		}
		
		Connection newConnection = dialog.getEditedConnection();
		
		DeleteElementCommand delCmd = (DeleteElementCommand) editPart.getCommand(deleteRequest);
		delCmd.setElement(oldConnection);
		
		AddConnectionCommand addCmd = (AddConnectionCommand) editPart.getCommand(addChildrenRequest);
		addCmd.setConnection(newConnection);
		// The new connection is added to the same graph the old one is deleted from.
		addCmd.setGraph(oldConnection.getGraph());

		CompoundCommand result = new CompoundCommand(commandTitleResource.toString());
		result.add(delCmd);
		result.add(addCmd);
		
		execute(result);
	}

}
