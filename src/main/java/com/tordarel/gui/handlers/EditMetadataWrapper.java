/*
 * Edits graph metadata by replacing it. The edited copy from the dialog is given the original ID
 * and swapped in through a compound command that deletes the old metadata and then adds the new.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.actions.EditMetadataAction;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * Command wrapper that opens modal dialog for editing metadata properties.
 * Parameters:<br>
 * <ul>
 * <li>id - ID of the metadata that should be edited</li>
 * </ul>
 *
 */
public class EditMetadataWrapper extends AbstractWrapperHandler {

	private static final String ID_PARAM = "id";

	@Override
	protected Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException {
		// get metadata id parameter
		final String id = event.getParameter(ID_PARAM);
		if (id == null)
			throw new ExecutionException("Metadata ID not specified via the \"" + ID_PARAM + "\" parameter");
		final GraphMetadata metadata = graph.getMetadata(id);
		if (metadata == null)
			throw new ExecutionException("Metadata not found, ID: " + id);
		
		GraphMetadata newMetadata = EditMetadataAction.editMetadata(metadata);
		
		// A null result from the dialog ends with no command.
		if (newMetadata == null)
			return null;
		
		// Reassigning the ID keeps the replacement reachable under the same ID the caller passed
		// in.
		newMetadata.setId(id);
		
		DeleteElementCommand delCmd = new DeleteElementCommand();
		delCmd.setElement(metadata);
		
		AddElementCommand addCmd = new AddElementCommand();
		addCmd.setElement(newMetadata);
		addCmd.setGraph(graph);
		
		// Delete runs before add. Undo reverses the order and restores the original metadata.
		CompoundCommand result = new CompoundCommand("Edit metadata");
		result.add(delCmd);
		result.add(addCmd);
		
		return result;
	}

}
