package com.tordarel.gui.model;

import com.tordarel.gui.commands.SetLocationCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * Automatic layout of a graph: each component goes to the column of its longest edge distance
 * from a component with no input edge, one below another in the column. With a command the moves
 * are added to it (one undoable step), otherwise the components are moved at once.
 */
public class ComponentLayouter {

	private static final int MARGIN = 20, COLUMN_WIDTH = 200, ROW_HEIGHT = 100;

	private final ETLGraph graph;
	private final CompoundCommand command;

	public ComponentLayouter(ETLGraph graph) {
		this(graph, null);
	}

	public ComponentLayouter(ETLGraph graph, CompoundCommand command) {
		this.graph = graph;
		this.command = command;
	}

	public void layout() {
		List<ETLComponent> components = graph.getComponents();
		Map<ETLComponent, Integer> column = new HashMap<ETLComponent, Integer>();
		for (ETLComponent c : components) column.put(c, 0);
		// components.size() passes of relaxation give the longest paths; a cycle stops there
		for (int pass = 0; pass < components.size(); pass++) {
			for (ETLComponent c : components) {
				for (Connector edge : c.getOutputConnectors()) {
					ETLComponent target = edge.getTarget();
					// Targets missing from the component list are ignored. A column only grows, so
					// it ends as the longest path: A→B, A→C, C→B gives A 0, C 1, B 2.
					if (column.containsKey(target) && column.get(target) <= column.get(c)) column.put(target, column.get(c) + 1);
				}
			}
		}
		Map<Integer, Integer> rows = new HashMap<Integer, Integer>();
		for (ETLComponent c : components) {
			// merge returns the count after adding this component, so subtracting one gives a
			// zero-based row in list order.
			int row = rows.merge(column.get(c), 1, Integer::sum) - 1;
			// For example, column 2, row 1 is placed at (420, 120).
			Point location = new Point(MARGIN + column.get(c) * COLUMN_WIDTH, MARGIN + row * ROW_HEIGHT);
			if (command == null) {
				c.setLocation(location);
			} else {
				SetLocationCommand move = new SetLocationCommand();
				move.setComponent(c);
				move.setLocation(location);
				// The component's size is kept; the command only moves it.
				move.setSize(c.getSize());
				command.add(move);
			}
		}
	}
}
