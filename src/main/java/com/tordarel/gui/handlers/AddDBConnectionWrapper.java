/*
 * Builds a command that adds a database connection with the id from the "id" parameter; the
 * optional "type" must be "internal" or "external" if given.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.actions.DBConnectionChooser;
import com.tordarel.gui.commands.AddConnectionCommand;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.StructuredSelection;

public class AddDBConnectionWrapper extends AbstractWrapperHandler {

	private static final String TYPE_PARAM = "type";
	private static final String INTERNAL_TYPE = "internal";
	private static final String EXTERNAL_TYPE = "external";
	private static final String ID_PARAM = "id";
	
	@Override
	protected Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException {
		String type = event.getParameter(TYPE_PARAM);
		if (type != null && !type.equals(INTERNAL_TYPE) && !type.equals(EXTERNAL_TYPE)) {
			throw new ExecutionException("DB connection type \"" + type + "\" is invalid, must be \"" + INTERNAL_TYPE + "\" or \"" + EXTERNAL_TYPE + "\"");
		}
		String connectionId = event.getParameter(ID_PARAM);
		if (connectionId == null) {
			throw new ExecutionException("DB connection ID not specified via the \"" + ID_PARAM + "\" parameter");
		}

		DBConnection connection = null;
		// Only "external" picks an existing connection through the chooser and takes the first
		// one; a missing type or "internal" creates a new one from an empty selection.
		if (type != null && !type.equals(INTERNAL_TYPE)){
			connection = DBConnectionChooser.chooseDBConnections(graph, false)[0];
		}
		else{
			connection = DBConnectionChooser.createDBConnection(StructuredSelection.EMPTY);
		}
		// A null connection gives a null command, which the base handler skips, so nothing is
		// added.
		if(connection == null){
			return null;
		}
		
		connection.setId(connectionId);
		
		AddConnectionCommand command = new AddConnectionCommand();
		command.setConnection(connection);
		command.setGraph(graph);
		
		return command;
	}

}
