/*
 * Builds a command that adds a connection of the plugin type named by "type". The connection is
 * created through that plugin's wizard factory with the active window's shell and the graph, and
 * gets its id from the "id" parameter. Type and id are required, and the pattern is optional.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.commands.AddConnectionCommand;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.plugin.connection.ConnectionPattern;
import com.tordarel.gui.plugin.connection.ConnectionPlugin;
import com.tordarel.gui.plugin.connection.ConnectionPluginFacility;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class AddConnectionWrapper extends AbstractWrapperHandler {

	private static final String TYPE_PARAM = "type";
	private static final String ID_PARAM = "id";
	private static final String PATTERN_PARAM = "pattern";

	@Override
	protected Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException {
		String type = event.getParameter(TYPE_PARAM);
		if (type == null) {
			throw new ExecutionException("Connection type not specified via the \"" + TYPE_PARAM + "\" parameter");
		}
		String connectionId = event.getParameter(ID_PARAM);
		if (connectionId == null) {
			throw new ExecutionException("Connection ID not specified via the \"" + ID_PARAM + "\" parameter");
		}
		String connectionPatternStr = event.getParameter(PATTERN_PARAM);
		ConnectionPattern connectionPattern = null;
		if (connectionPatternStr != null) {
			connectionPattern = ConnectionPattern.fromString(connectionPatternStr);
		}
		// A missing pattern parameter, or one that fromString maps to null, falls back to
		// INDISCRIMINATE.
		if (connectionPattern == null) {
			connectionPattern = ConnectionPattern.INDISCRIMINATE;
		}
		
		ConnectionPlugin connectionPlugin = ConnectionPluginFacility.getConnectionPlugin(type);
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// The plugin's add-connection source builds the connection; only its id is overwritten
		// here.
		Connection connection = connectionPlugin.getWizardFactory().getAddConnectionSource(shell, graph, connectionPattern).getConnection();
		connection.setId(connectionId);
		
		AddConnectionCommand command = new AddConnectionCommand();
		command.setConnection(connection);
		command.setGraph(graph);
		
		return command;
	}

}
