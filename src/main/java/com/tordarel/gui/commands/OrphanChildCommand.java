package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.LocatedElement;
import com.tordarel.gui.model.Note;

import org.apache.log4j.Logger;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;

/**
 * Command for deleting a component or note from graph
 */
public class OrphanChildCommand extends Command {

	private static final TextResource TITLE = GraphEditor.getResources()
			.createText("OrphanChildCommand.Title", "OrphanChild");

	private static final Logger LOGGER = Logger.getLogger(OrphanChildCommand.class);

	// The location from which the component will be deleted
	private Point location;
	// The graph from which the component will be deleted
	private ETLGraph graph;
	// The component which will be deleted
	private LocatedElement component;

	/**
	 * Default Constructor
	 */
	public OrphanChildCommand() {
		super(TITLE.toString());
	}

	public void setComponent(LocatedElement component) {
		this.component = component;
	}

	/**
	 * Sets the {@link ETLGraph} model to delete the component from
	 */
	public void setGraph(ETLGraph graph) {
		this.graph = graph;
	}

	/**
	 * Performs the command and deletes the component. The undo functionality is
	 * implemented by adding the component where it has been removed.
	 */
	@Override
	public void execute() {
		// The location is saved so that undo can put the element back where it was.
		location = component.getLocation();
		if (component instanceof ETLComponent) {
			graph.getComponents().remove(component);
		} else if (component instanceof Note) {
			graph.getNotes().remove(component);
		} else {
			// Elements that are neither components nor notes are only logged. Undo still calls
			// setLocation on them, with the location saved here.
			LOGGER.error("Logic for graphical component (" + component + ") is not implemented");
		}
	}

	/**
	 * Redo is used to redo the functionality after an undo command
	 */
	public void redo() {
		if (component instanceof ETLComponent) {
			graph.getComponents().remove(component);
		} else if (component instanceof Note) {
			graph.getNotes().remove(component);
		} else {
			LOGGER.error("Logic for graphical component (" + component + ") is not implemented");
		}
	}

	/**
	 * Undoes the component removal. The component is restored in the same place
	 * where it was.
	 */
	public void undo() {
		// The element is appended to the end of the list, not reinserted at its old index.
		component.setLocation(location);
		if (component instanceof ETLComponent) {
			graph.getComponents().add((ETLComponent)component);
		} else if (component instanceof Note) {
			graph.getNotes().add((Note)component);
		} else {
			LOGGER.error("Logic for graphical component (" + component + ") is not implemented");
		}
	}

}
