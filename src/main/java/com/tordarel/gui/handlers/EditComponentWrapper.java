/*
 * Looks up a component by the "id" parameter and opens a modal dialog to edit its properties. The
 * dialog is centred over the workbench window. If the user confirms, the edit command the dialog
 * builds is returned.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.actions.EditComponentAction;
import com.tordarel.gui.dialog.EditComponentDialog;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Command wrapper that opens modal dialog for editing component properties. 
 * Parameters:<br>
 * <ul>
 * <li>id - ID of the component that should be edited</li>
 * </ul>
 *
 */
public class EditComponentWrapper extends AbstractWrapperHandler {

	private static final String ID_PARAM = "id";

	@Override
	protected Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException {
		// get component id parameter
		final String id = event.getParameter(ID_PARAM);
		if (id == null)
			throw new ExecutionException("Component ID not specified via the \"" + ID_PARAM + "\" parameter");
		// An unknown ID fails here, before any dialog is shown.
		final ETLComponent component = graph.getComponent(id);
		if (component == null)
			throw new ExecutionException("Component not found, ID: " + id);
		
		// The editor's registered action is looked up by its string ID and handed to the dialog.
		final EditComponentAction editAction = (EditComponentAction) graph.getGraphEditor().getActionRegistry().getAction("EditComponentAction");
		
		// open the modal dialog
		EditComponentDialog dialog = new EditComponentDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), component, editAction);
		// create() builds the shell first, so ShellUtils.center has a shell to position before the
		// dialog opens.
		dialog.create();
		ShellUtils.center(dialog.getShell());
		
		// Cancelling the dialog returns null, so no command is produced.
		if (dialog.open() == MessageDialog.CANCEL) {
			return null;
		}
		
		return dialog.createEditCommand();
	}

}
