/*
 * Moves a component to a new position in the graph's component list, and undo moves it back to its
 * old position.
 */
package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;

import java.util.List;

import org.eclipse.gef.commands.Command;

public class ReorderComponentsCommand extends Command {
	private static final TextResource TITLE = GraphEditor.getResources()
			.createText("ReorderComponentsCommand.Title", "Reorder");

	private int oldIndex;
	private int newIndex;
	private ETLComponent component;
	private ETLGraph graph;

	public ReorderComponentsCommand(ETLComponent component, ETLGraph graph,
			int oldIndex, int newIndex) {
		super(TITLE.toString());
		this.component = component;
		this.graph = graph;
		this.oldIndex = oldIndex;
		this.newIndex = newIndex;
	}

	@Override
	public void execute() {
		List comps = graph.getComponents();
		comps.remove(component);
		// Removing first shifts later items down, so newIndex counts positions in the list without
		// the component; with [A,B,C], moving A to 2 gives [B,C,A].
		comps.add(newIndex, component);
	}

	@Override
	public void undo() {
		List comps = graph.getComponents();
		comps.remove(component);
		comps.add(oldIndex, component);
	}

}
