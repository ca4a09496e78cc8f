/*
 * Edits a sequence by replacing it with the copy returned by the edit dialog. Only GraphSequence
 * instances can be edited; other sequence types raise ExecutionException. The copy takes the
 * original ID and is swapped in by a compound command that deletes the old sequence and then adds
 * the new.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.actions.EditSequenceAction;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.Sequence;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * Command wrapper that opens modal dialog for editing sequence properties. 
 * Parameters:<br>
 * <ul>
 * <li>id - ID of the sequence that should be edited</li>
 * </ul>
 *
 */
public class EditSequenceWrapper extends AbstractWrapperHandler {

	private static final String ID_PARAM = "id";

	@Override
	protected Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException {
		// get sequence id parameter
		final String sequenceId = event.getParameter(ID_PARAM);
		if (sequenceId == null)
			throw new ExecutionException("Sequence ID not specified via the \"" + ID_PARAM + "\" parameter");
		final Sequence sequence = graph.getSequence(sequenceId);
		if (sequence == null)
			throw new ExecutionException("Sequence not found, ID: " + sequenceId);
		// getSequence returns the wider Sequence type, and only GraphSequence can be passed to the
		// dialog.
		if (!(sequence instanceof GraphSequence))
			throw new ExecutionException("Unknown type of sequence found, ID: " + sequenceId);
		
		GraphSequence newSequence = EditSequenceAction.editSequence((GraphSequence) sequence, graph);
		
		// A null result from the dialog ends with no command.
		if (newSequence == null)
			return null;
		
		// The replacement keeps the original ID, so a later lookup by sequenceId finds the edited
		// sequence.
		newSequence.setId(sequenceId);
		
		DeleteElementCommand delCmd = new DeleteElementCommand();
		delCmd.setElement(sequence);
		
		AddElementCommand addCmd = new AddElementCommand();
		addCmd.setElement(newSequence);
		addCmd.setGraph(graph);
		
		// Delete first, add second. Undo reverses them, putting the original sequence back.
		CompoundCommand result = new CompoundCommand("Edit sequence");
		result.add(delCmd);
		result.add(addCmd);
		
		return result;
	}

}
