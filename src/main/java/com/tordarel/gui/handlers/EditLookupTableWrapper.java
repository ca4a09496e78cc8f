/*
 * Edits a lookup table by replacing it with the edited copy returned by the dialog. The copy takes
 * the original ID and is swapped in through a compound command that deletes the old table and then
 * adds the new one.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.actions.EditLookupTableAction;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.LookupTable;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * Command wrapper that opens modal dialog for editing lookup table properties.
 * Parameters:<br>
 * <ul>
 * <li>id - ID of the lookup table that should be edited</li>
 * </ul>
 *
 */
public class EditLookupTableWrapper extends AbstractWrapperHandler {

	private static final String ID_PARAM = "id";

	@Override
	protected Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException {
		// get lookup table id parameter
		final String lookupId = event.getParameter(ID_PARAM);
		if (lookupId == null)
			throw new ExecutionException("Lookup table ID not specified via the \"" + ID_PARAM + "\" parameter");
		final LookupTable lookupTable = graph.getLookupTable(lookupId);
		if (lookupTable == null)
			throw new ExecutionException("Lookup table not found, ID: " + lookupId);
		
		LookupTable newLookupTable = EditLookupTableAction.editLookupTable(lookupTable);
		
		// A null result from the dialog ends with no command.
		if (newLookupTable == null)
			return null;
		
		// The replacement gets the old table's ID, so looking up lookupId after the command runs
		// finds the edited table.
		newLookupTable.setId(lookupId);
		
		DeleteElementCommand delCmd = new DeleteElementCommand();
		delCmd.setElement(lookupTable);
		
		AddElementCommand addCmd = new AddElementCommand();
		addCmd.setElement(newLookupTable);
		addCmd.setGraph(graph);
		
		// Delete before add. Undo runs these in reverse, removing the edited table and restoring
		// the original.
		CompoundCommand result = new CompoundCommand("Edit lookup table");
		result.add(delCmd);
		result.add(addCmd);
		
		return result;
	}

}
