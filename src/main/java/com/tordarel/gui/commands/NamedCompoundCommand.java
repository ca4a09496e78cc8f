package com.tordarel.gui.commands;

import com.tordarel.gui.model.Note;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.gef.commands.Command;

/**
 * Command rename note.
 */
public class NamedCompoundCommand extends Command {

	private ExString oldText;
	private ExString newText;
	private ExString oldTitle;
	private ExString newTitle;
	private Note note;
	

	/**
	 * Constructor.
	 * @param note
	 * @param text new text, an empty one is used when null
	 * @param title new title, an empty one is used when null
	 */
	public NamedCompoundCommand(Note note, ExString text, ExString title) {
		this.note = note;
		
		if (text != null) {
			newText = text;
		} else {
			newText = new ExString("");
		}
		if (title != null) {
			newTitle = title;
		} else {
			newTitle = new ExString("");
		}
	}
	
	@Override
	public void execute() {
		// Old text and title are read during execute rather than in the constructor, so undo
		// restores the values present when the command actually ran. There is no redo override
		// here.
		oldText = note.getText();
		oldTitle = note.getTitle();
		note.setText(newText);
		note.setTitle(newTitle);
	}
	
	@Override
	public void undo() {
		note.setText(oldText);
		note.setTitle(oldTitle);
	}
	
}
