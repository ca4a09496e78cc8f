package com.tordarel.gui.commands;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.gef.commands.Command;

/**
 * Command for creating a connection on a {@link ETLGraph} model
 */
public class AddConnectionCommand extends Command {

	public static final TextResource TITLE = GraphEditor.getResources()
			.createText("CreateConnectionCommand.Title", "Add connection");

	// Connection which will be created
	private Connection connection;
	// {@link ETLGraph} model to which the connection will be added
	private ETLGraph graph;
	
	/**
	 * Default Constructor
	 */
	public AddConnectionCommand() {
		super(TITLE.toString());
	}
	/**
	 * Sets the connection which will be added
	 */
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Sets the {@link ETLGraph} to which the connection will be added
	 */
	public void setGraph(ETLGraph graph) {
		this.graph = graph;
	}

	/**
	 * Performs the command and adds the connection.
	 * The undo functionality is implemented by removing the connection {@link #undo()}.
	 */
	@Override
	public void execute() {
		// The checks run only here. Redo assumes execute has already validated graph and
		// connection.
		Assert.notNull(graph,"graph null");
		Assert.notNull(connection,"connection null");
		graph.addConnection(connection);
	}
	
	/**
	 * Redo is used to redo the functionality after an undo command
	 */
	public void redo() {
		graph.addConnection(connection);
	}
	
	/**
	 * Undoes the connection creation. Removes the created connection which has
	 * been added to the model with the {@link #execute()} method.
	 */
	public void undo() {
		// Undo removes the connection straight from the list, while execute goes through
		// addConnection.
		graph.getConnections().remove(connection);
	}
	
}
