/*
 * An undoable command that puts one ETLComponent into an ETLGraph's component list and takes it
 * out again on undo. Callers set the graph and the component, and may set an index, before it
 * runs. Execute and redo both append when the index is negative and insert at that position
 * otherwise.
 */
package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.gef.commands.Command;

public class AddComponentCommand extends Command {

	/**
	 * Add component command title
	 */
	private static final TextResource title = GraphEditor.getResources().createText("AddCommand.Title", "Add Component");

	private ETLComponent component;
	private ETLGraph graph;
	/**
	 * Stays -1 unless setIndex is called, and -1 means appending at the end of the component list.
	 */
	private int index = -1;

	public AddComponentCommand() {
		super(title.toString());
	}

	public void setComponent(ETLComponent newComponent) {
		component = newComponent;
	}

	public void setIndex(int value) {
		index = value;
	}
	
	public ETLGraph getGraph() {
		return graph;
	}

	public void setGraph(ETLGraph value) {
		graph = value;
	}
	
	@Override
	public void execute() {
		if (index < 0) {
			graph.getComponents().add(component);
		} else {
			graph.getComponents().add(index, component);
		}
	}
	
	public void redo() {
		if (index < 0) {
			graph.getComponents().add(component);
		} else {
			graph.getComponents().add(index, component);
		}
	}

	@Override
	public void undo() {
		graph.getComponents().remove(component);
	}
}
