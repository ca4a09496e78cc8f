/*
 * Edits a connection by replacing it. The dialog is driven by the connection plugin chosen for the
 * connection's type. The edited copy goes in through a compound command that deletes the old
 * connection and then adds the new one, so the edit forms a single command.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.actions.EditConnectionAction;
import com.tordarel.gui.commands.AddConnectionCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.plugin.connection.ConnectionPlugin;
import com.tordarel.gui.plugin.connection.ConnectionPluginFacility;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * Command wrapper that opens modal dialog for editing connection properties. 
 * Parameters:<br>
 * <ul>
 * <li>id - ID of the connection that should be edited</li>
 * </ul>
 *
 */
public class EditConnectionWrapper extends AbstractWrapperHandler {

	private static final String ID_PARAM = "id";

	@Override
	protected Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException {
		// get connection id parameter
		final String connectionId = event.getParameter(ID_PARAM);
		// Both the missing-parameter and unknown-ID cases fail before any dialog is shown.
		if (connectionId == null)
			throw new ExecutionException("Connection ID not specified via the \"" + ID_PARAM + "\" parameter");
		final Connection connection = graph.getConnection(connectionId);
		if (connection == null)
			throw new ExecutionException("Connection not found, ID: " + connectionId);
		
		// get connection plugin
		final ConnectionPlugin connectionPlugin = ConnectionPluginFacility.getConnectionPlugin(connection.getType());
		
		Connection newConnection = EditConnectionAction.editConnection(connection, connectionPlugin);
		
		// A null result from the dialog ends with no command.
		if (newConnection == null)
			return null;
		
		DeleteElementCommand delCmd = new DeleteElementCommand();
		delCmd.setElement(connection);
		
		AddConnectionCommand addCmd = new AddConnectionCommand();
		addCmd.setConnection(newConnection);
		addCmd.setGraph(graph);
		
		// Delete comes before add. CompoundCommand undoes its parts in reverse, so an undo removes
		// the new connection and then restores the original.
		CompoundCommand result = new CompoundCommand("Edit connection");
		result.add(delCmd);
		result.add(addCmd);
		
		return result;
	}

}
