package com.tordarel.gui.handlers;

import com.tordarel.gui.actions.SequenceFactoryAction;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphSequence;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Command wrapper that adds a sequence to the current graph.
 * Parameters:<br>
 * <ul>
 * <li>id - ID under which the created sequence will be added to the graph</li>
 * </ul>
 *
 */
public class AddSequenceWrapper extends AbstractWrapperHandler {

	private static final String ID_PARAM = "id";

	@Override
	protected Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException {
		final String id = event.getParameter(ID_PARAM);
		if (id == null)
			throw new ExecutionException("Sequence ID not specified via the \"" + ID_PARAM + "\" parameter");

		// A null result ends the handler with a null command, so nothing is added to the graph.
		GraphSequence sequence = SequenceFactoryAction.createSequence(StructuredSelection.EMPTY, graph);
		if (sequence == null)
			return null;

		// The sequence is created with the empty selection and then renamed, so the ID given by
		// the caller always replaces whatever ID the factory assigned.
		sequence.setId(id);
		
		AddElementCommand command = new AddElementCommand();
		command.setElement(sequence);
		command.setGraph(graph);
		return command;
	}

}
