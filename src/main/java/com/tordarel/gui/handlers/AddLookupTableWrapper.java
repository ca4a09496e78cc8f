/*
 * Builds a command that adds a lookup table defined in a wizard dialog, with its id replaced by
 * the "id" parameter.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.wizard.lookupTable.LookupTableWizard;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

public class AddLookupTableWrapper extends AbstractWrapperHandler {

	private static final String ID_PARAM = "id";
		
	@Override
	protected Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException {
		String lookupId = event.getParameter(ID_PARAM);
		if (lookupId == null) {
			throw new ExecutionException("Lookup table ID not specified via the \"" + ID_PARAM + "\" parameter");
		}
		
		LookupTableWizard wizard = new LookupTableWizard(graph, false);
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// create() builds the dialog before open(); cancelling returns a null command, so nothing
		// is added.
		dialog.create();
		if(dialog.open() == WizardDialog.CANCEL) {
			return null;
		}
		LookupTable lookupTable = wizard.getLookupTable();
		// Any id set in the wizard is overwritten by the parameter value.
		lookupTable.setId(lookupId);
		
		AddElementCommand command = new AddElementCommand(); 
		command.setElement(lookupTable);
		command.setGraph(graph);

		return command;
	}

}
