/*
 * Sets one enabled value on several notes as an undoable command, storing each note's prior value
 * at the same array index.
 */
package com.tordarel.gui.commands;

import com.tordarel.gui.model.Note;
import com.tordarel.gui.model.primitive.ExBoolean;

import org.eclipse.gef.commands.Command;

/**
 * Command to set enabled property on notes.
 */
public class SetNotesEnabledCommand extends Command {
    
    private final Note[] notes;
    private final ExBoolean newEnabled;
    private final ExBoolean[] oldEnabled;
    
    /**
     * Constructor.
     * @param notes
     * @param newEnabled
     */
    public SetNotesEnabledCommand(Note[] notes, boolean newEnabled) {
        this.notes = notes;
        // The boolean form wraps the flag in a new ExBoolean, so both constructors leave the
        // command in the same kind of state.
        this.newEnabled = newEnabled ? new ExBoolean(Boolean.TRUE) : new ExBoolean(Boolean.FALSE);
        this.oldEnabled = new ExBoolean[notes.length];
    }
    
    public SetNotesEnabledCommand(Note[] notes, ExBoolean newEnabled) {
        this.notes = notes;
        this.newEnabled = newEnabled;
        this.oldEnabled = new ExBoolean[notes.length];
    }
    
    @Override
    public void execute() {
    	// Prior values are read before redo overwrites them; redo itself records nothing, so
    	// repeating redo leaves the undo data intact.
    	for (int i = 0; i < notes.length; i++) {
    		oldEnabled[i] = notes[i].getEnabled();
    	}
        redo();
    }
    
    public void redo() {
    	for (int i = 0; i < notes.length; i++) {
    		notes[i].setEnabled(newEnabled);
    	}
    }
    
    @Override
    public void undo() {
    	for (int i = 0; i < notes.length; i++) {
    		notes[i].setEnabled(oldEnabled[i]);
    	}
    }
    
}
