/*
 * Moves and resizes a Note as an undoable command. Callers set the note and the target location
 * and size, directly or through setBounds. Execute records the note's current size and location.
 * Redo and undo each set the location before the size. Both pass on the resize flag from the
 * constructor and the snap flag.
 */
package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Note;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

public class SetNoteConstraintCommand extends Command {
	/**
	 * Set location command title
	 */
	private static final TextResource title = GraphEditor.getResources().createText(
			"SetLocationCommand.Title", "Set Location");
	
	private boolean resize;
	private Point location;
	private Dimension size;
	private Point oldLocation;
	private Dimension oldSize;
	private Note note;
	/**
	 * Defaults to true. Redo and undo read the same field, so changing it after execute also
	 * changes how undo places the note.
	 */
	private boolean snapEnabled = true;
	
	public SetNoteConstraintCommand(boolean r) {
		super(title.toString());
		resize = r;
	}

	public void setBounds(Rectangle r) {
		setLocation(r.getLocation());
		setSize(r.getSize());
	}
	
	public void setLocation(Point p) {
		location = p;
	}
	
	public void setNote(Note newNote) {
		note = newNote;
	}
	
	public void setSize(Dimension newSize) {
		size = newSize;
	}
	
	public boolean isSnapEnabled() {
		return snapEnabled;
	}
	
	public void setSnapEnabled(boolean value) {
		snapEnabled = value;
	}

	@Override
	public void execute() {
		oldSize = note.getSize();
		oldLocation = note.getLocation();
		redo();
	}

	public void redo() {
		note.setLocation(location,resize,snapEnabled);
		note.setSize(size);
	}

	@Override
	public void undo() {
		note.setLocation(oldLocation,resize,snapEnabled);
		note.setSize(oldSize);
	}
}
