package com.tordarel.gui.commands;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.Guide;
import com.tordarel.gui.model.Port;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Command to delete a component. Contains code for saving and restoring guide attachments.
 * 
 */

public class DeleteCommand extends Command {
	private static final TextResource TITLE = GraphEditor.getResources().createText(
			"DeleteCommand.Title", "Delete");
	
	private ETLComponent component;
	private ETLGraph graph;

	private Guide verticalGuide;
	private Guide horizontalGuide;
	private int verticalIndex;
	private int horizontalIndex;
	// the component's edges with their output and input ports, for undo
	private final Map<Connector, Port[]> connectors = new LinkedHashMap<Connector, Port[]>();
	
	/**
	 * Create a command to delete a component.
	 */
	public DeleteCommand() {
		super(TITLE.toString());
	}

	/**
	 * Set the component to be deleted.
	 * 
	 * @param component 
	 */
	public void setComponent(ETLComponent component) {
		this.component = component;
	}
	
	/**
	 * Set parent graph.
	 * 
	 * @param graph
	 */
	public void setGraph(ETLGraph graph) {
		this.graph = graph;
	}

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	@Override
	public void execute() {
		removeComponent();
	}

	private void removeComponent() {
		detachGuides(component);
		detachConnectors(component);
		graph.getComponents().remove(component);
	}

	/**
	 * The component's edges go with it: each is detached from both of its ports.
	 */
	private void detachConnectors(ETLComponent component) {
		connectors.clear();
		for (Connector connector : component.getInputConnectors())
			connectors.put(connector, new Port[] { connector.getOutputPort(), connector.getInputPort() });
		for (Connector connector : component.getOutputConnectors())
			connectors.put(connector, new Port[] { connector.getOutputPort(), connector.getInputPort() });
		for (Connector connector : connectors.keySet()) {
			connector.detachSource();
			connector.detachTarget();
		}
	}

	/**
	 * Each guide is handled independently; a component with no guide leaves the matching field
	 * null and undo then skips it.
	 */
	private void detachGuides(ETLComponent component) {
		if (component.getVerticalGuide() != null) {
			verticalGuide = component.getVerticalGuide();
			// The index is saved so undo can put the component back at the same position in the
			// guide's list, not at the end.
			verticalIndex = verticalGuide.getAlignment(component);
			verticalGuide.removePart(component);
		}
		if (component.getHorizontalGuide() != null) {
			horizontalGuide = component.getHorizontalGuide();
			horizontalIndex = horizontalGuide.getAlignment(component);
			horizontalGuide.removePart(component);
		}
	}

	/**
	 * @see org.eclipse.gef.commands.Command#redo()
	 */
	public void redo() {
		removeComponent();
	}

	/**
	 * @see org.eclipse.gef.commands.Command#undo()
	 */
	@Override
	public void undo() {
		// The component is added back to the graph before the guides are reattached, which is the
		// reverse of the order used by removeComponent.
		graph.getComponents().add(component);
		reattachGuides(component);
		for (Map.Entry<Connector, Port[]> entry : connectors.entrySet()) {
			// a port of a multiple port goes with its edge: the port of the same name is taken again
			Port output = entry.getValue()[0], input = entry.getValue()[1];
			entry.getKey().connect(output.getComponent().getOutputPort(output.getName()), input.getComponent().getInputPort(input.getName()));
		}
	}

	private void reattachGuides(ETLComponent part) {
		if (verticalGuide != null)
			verticalGuide.addPart(part, verticalIndex);
		if (horizontalGuide != null)
			horizontalGuide.addPart(part, horizontalIndex);
	}
}
