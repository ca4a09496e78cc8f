/*
 * Edits a database connection by replacing it. The dialog runs through EditDBConnectionAction, and
 * the result becomes a compound command that deletes the original connection and then adds the
 * edited one. A missing ID, an unknown ID or a connection of another type each raise
 * ExecutionException before any dialog opens.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.actions.EditDBConnectionAction;
import com.tordarel.gui.commands.AddConnectionCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * Command wrapper that opens modal dialog for editing DB connection properties. 
 * Parameters:<br>
 * <ul>
 * <li>id - ID of the DB connection that should be edited</li>
 * </ul>
 *
 */
public class EditDBConnectionWrapper extends AbstractWrapperHandler {

	private static final String ID_PARAM = "id";

	@Override
	protected Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException {
		// get connection id parameter
		final String connectionId = event.getParameter(ID_PARAM);
		if (connectionId == null)
			throw new ExecutionException("DB connection ID not specified via the \"" + ID_PARAM + "\" parameter");
		final Connection connection = graph.getConnection(connectionId);
		if (connection == null)
			throw new ExecutionException("DB connection not found, ID: " + connectionId);
		// An ID that names a connection of another type is rejected here instead of failing on the
		// cast below.
		if (!(connection instanceof DBConnection))
			throw new ExecutionException("Connection not a DB connection, ID: " + connectionId);
		final DBConnection dbConnection = (DBConnection) connection;
		
		DBConnection newConnection = EditDBConnectionAction.editDBConnection(dbConnection, graph);
		
		// A null result from the dialog ends with no command.
		if (newConnection == null)
			return null;
		
		DeleteElementCommand delCmd = new DeleteElementCommand();
		delCmd.setElement(connection);
		
		AddConnectionCommand addCmd = new AddConnectionCommand();
		addCmd.setConnection(newConnection);
		addCmd.setGraph(graph);
		
		// Delete runs first and add second. Undo reverses them, putting the original connection
		// back.
		CompoundCommand result = new CompoundCommand("Edit DB connection");
		result.add(delCmd);
		result.add(addCmd);
		
		return result;
	}

}
