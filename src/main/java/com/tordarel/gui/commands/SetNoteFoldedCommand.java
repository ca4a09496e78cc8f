/*
 * Sets a batch of notes to one folded value. Execute first records each note's current state,
 * index-aligned with the notes array. Undo then restores every note to its own prior value rather
 * than to a single value.
 */
package com.tordarel.gui.commands;

import com.tordarel.gui.model.Note;
import com.tordarel.gui.model.primitive.ExBoolean;

import org.eclipse.gef.commands.Command;

public class SetNoteFoldedCommand extends Command {

	private final Note[] notes;
	private final boolean[] previousFolded;
	private final boolean folded;
	
	public SetNoteFoldedCommand(Note[] notes, boolean newFolded) {
		this.notes = notes;
		this.folded = newFolded;
		
		previousFolded = new boolean[notes.length];
	}
	
	@Override
	public void execute() {
		// States are read at execute, not in the constructor, so they match the notes when the
		// command actually runs.
		for(int i = 0; i < notes.length; i++)
			previousFolded[i] = notes[i].isFolded().getValue();
		redo();
	}
	
	@Override
	public void redo() {
		for(int i = 0; i < notes.length; i++)
			notes[i].setFolded(new ExBoolean(folded));
	}
	
	@Override
	public void undo() {
		for(int i = 0; i < notes.length; i++)
			notes[i].setFolded(new ExBoolean(previousFolded[i]));
	}
}
