/*
 * Answers a delete request on a note with a DeleteNoteCommand bound to the note and its graph.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.DeleteNoteCommand;
import com.tordarel.gui.model.Note;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

/**
 * Deleting a note removes it from its graph.
 */
public class NoteComponentEditPolicy extends ComponentEditPolicy {

	@Override
	protected Command createDeleteCommand(GroupRequest request) {
		// The host's model must be a Note, or the cast throws ClassCastException.
		Note note = (Note) getHost().getModel();
		DeleteNoteCommand command = new DeleteNoteCommand();
		command.setGraph(note.getGraph());
		command.setNote(note);
		return command;
	}
}
