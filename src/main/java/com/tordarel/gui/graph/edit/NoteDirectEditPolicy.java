package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.PropertyChangeCommand;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.Note;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;

/**
 * In-place editing of a note: the edited text becomes the note's text or title.
 */
public class NoteDirectEditPolicy extends DirectEditPolicy {

	@Override
	protected Command getDirectEditCommand(DirectEditRequest request) {
		// Any feature other than TEXT, null included, edits the title.
		String property = request.getDirectEditFeature() == NoteEditPart.EditTarget.TEXT ? Note.TEXT_PROPERTY : Note.TITLE_PROPERTY;
		String value = (String) request.getCellEditor().getValue();
		// The edited value is wrapped in an ExString. Each command changes this one note only.
		return new PropertyChangeCommand(new ElementBase[] { (Note) getHost().getModel() }, property, new ExString(value));
	}

	/** The figure shows the new text when the command runs. */
	@Override
	protected void showCurrentEditValue(DirectEditRequest request) {
	}
}
