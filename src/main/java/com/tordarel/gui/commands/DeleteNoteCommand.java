package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.Note;

import org.eclipse.gef.commands.Command;

/**
 * Command for deleting a note from graph
 */
public class DeleteNoteCommand extends Command {

	private static final TextResource TITLE = GraphEditor.getResources()
			.createText("DeleteCommand.Title", "Delete");

	// The graph from which the note will be deleted
	private ETLGraph graph;
	// The note which will be deleted
	private Note note;

	/**
	 * Default Constructor
	 */
	public DeleteNoteCommand() {
		super(TITLE.toString());
	}

	public ETLGraph getGraph() {
		return graph;
	}

	public void setGraph(ETLGraph graph) {
		this.graph = graph;
	}

	public Note getNote() {
		return note;
	}

	public void setNote(Note note) {
		this.note = note;
	}

	@Override
	public void execute() {
		// Execute and redo both only remove the note from the list. Undo appends it at the end.
		redo();
	}

	/**
	 * Redo is used to redo the functionality after an undo command
	 */
	@Override
	public void redo() {
		graph.getNotes().remove(note);
	}

	/**
	 * Undoes the note removal by adding the note back to the graph.
	 */
	@Override
	public void undo() {
		graph.getNotes().add(note);
	}
}
