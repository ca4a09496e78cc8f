package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

/**
 * Command to create a new component. The component is added to the graph, either at the given index or at the end.
 * 
 */
public class CreateComponentCommand extends Command {
	private static final TextResource TITLE = GraphEditor.getResources().createText(
			"CreateCommand.Title", "Create");

	private ETLGraph graph;
	private ETLComponent component;
	private Rectangle bounds;
	private int index = -1;
	

	public CreateComponentCommand() {
		super(TITLE.toString());
	}

	public ETLGraph getGraph() {
		return graph;
	}

	public void setGraph(ETLGraph graph) {
		this.graph = graph;
	}

	/**
	 * @param component The component to set.
	 */
	public void setComponent(ETLComponent component) {
		this.component = component;
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Sizes the new component based on the provided bounds. Non-empty bounds are expanded when the command is
	 * executed.
	 * 
	 * @param bounds the bounds to set.
	 */
	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}

	/**
	 * Applies the bounds (if any) to the component and adds it to the graph.
	 * 
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	@Override
	public void execute() {
		// An empty bounds keeps the component's size and only shifts its location by the
		// expansion's left and top.
		if (bounds != null) {
			Insets expansion = computeExpansion();
			if (!bounds.isEmpty()) {
				// Non-empty bounds grow by the insets; with Insets(2, 0, 2, 0) a 100x50 rectangle
				// at (10,10) becomes 100x54 at (10,8).
				bounds.expand(expansion);
			} else {
				bounds.x -= expansion.left;
				bounds.y -= expansion.top;
			}
			component.setLocation(bounds.getLocation());
			if (!bounds.isEmpty())
				component.setSize(bounds.getSize());
		}

		redo();
	}

	/**
	 * @return insets by which the bounds of the new component are expanded
	 */
	private Insets computeExpansion() {
		// The check is true for every non-null component, so null is the only case that yields
		// zero insets.
		if (component instanceof ETLComponent)
			return new Insets(2, 0, 2, 0);
		else
			return new Insets();
	}

	/**
	 * @see org.eclipse.gef.commands.Command#redo()
	 */
	public void redo() {
		// An index of -1 means append through addComponent; any other value inserts directly into
		// the component list at that index.
		if (index != -1)
			graph.getComponents().add(index, component);
		else
			graph.addComponent(component);
	}

	/**
	 * @see org.eclipse.gef.commands.Command#undo()
	 */
	@Override
	public void undo() {
		// Removal works on identity, so undo works whichever path redo used to add the component.
		graph.getComponents().remove(component);
	}

}
