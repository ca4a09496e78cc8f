/*
 * Adds a Note to an ETLGraph as an undoable command, and can first place and size it from a bounds
 * rectangle. Execute adjusts the bounds, copies the resulting location and size onto the note,
 * then calls redo. Redo inserts at the set index or calls the graph's addNote. Undo removes the
 * note from the graph's note list.
 */
package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.Note;

import java.util.List;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

public class AddNoteCommand extends Command {

	/**
	 * Add note command title
	 */
	private static final TextResource title = GraphEditor.getResources().createText("AddNoteCommand.Title",
			"Add note");
	
	private ETLGraph graph;
	private Note note;
	private Rectangle bounds;
	private int index = -1;
	
	public AddNoteCommand() {
		super(title.toString());			
	}
		
	public ETLGraph getGraph() {
		return graph;
	}

	public void setGraph(ETLGraph value) {
		graph = value;
	}

	public void setNote(Note value) {
		note = value;
	}
	
	public void setIndex(int value) {
		index = value;
	}
	
	public void setBounds(Rectangle r) {
		bounds = r;
	}
	
	@Override
	public void execute() {
		if (bounds != null) {
			Insets expansion = getExpansion();
			// The rectangle passed to setBounds is changed in place. A non-empty one grows by 2 at
			// top and bottom, so y=10, height=20 becomes y=8, height=24. An empty one only shifts
			// its corner, and the note's size is then left unchanged.
			if (!bounds.isEmpty()) {
				bounds.expand(expansion);
			} else {
				bounds.x -= expansion.left;
				bounds.y -= expansion.top;
			}
			note.setLocation(bounds.getLocation());
			if (!bounds.isEmpty()) {
				note.setSize(bounds.getSize());
			}
		}
		redo();
	}

	private Insets getExpansion() {
		if (note instanceof Note) {
			return new Insets(2, 0, 2, 0);
		}
		else  {
			return new Insets();
		}
	}

	public void redo() {
		List notes = graph.getNotes();
		if (index != -1) {
			notes.add(index, note);
		} else {
			graph.addNote(note);
		}
	}
	
	@Override
	public void undo() {
		graph.getNotes().remove(note);
	}

}
