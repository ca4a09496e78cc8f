/*
 * Builds a command that adds a connector with the given id between two components already in the
 * graph. It runs from the named output port of the source to the named input port of the target.
 * All five parameters are required and both component ids must resolve; any missing value throws
 * ExecutionException.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.commands.AddConnectorCommand;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.commands.Command;

public class AddConnectorWrapper extends AbstractWrapperHandler {
	
	private static final String ID_PARAM = "id";
	private static final String SOURCE_COMPONENT_PARAM = "source.component";
	private static final String SOURCE_PORT_PARAM = "source.port";
	private static final String TARGET_COMPONENT_PARAM = "target.component";
	private static final String TARGET_PORT_PARAM = "target.port";
	
	@Override
	protected Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException {
		String id = event.getParameter(ID_PARAM);
		if (id == null) {
			throw new ExecutionException("Connector ID not specified via the \"" + ID_PARAM + "\" parameter");
		}
		
		String sourceComponentId = event.getParameter(SOURCE_COMPONENT_PARAM);
		if (sourceComponentId == null) {
			throw new ExecutionException("Source component ID not specified via the \"" + SOURCE_COMPONENT_PARAM + "\" parameter");
		}
		String targetComponentId = event.getParameter(TARGET_COMPONENT_PARAM);
		if (targetComponentId == null) {
			throw new ExecutionException("Target component ID not specified via the \"" + TARGET_COMPONENT_PARAM + "\" parameter");
		}
		// Port values stay strings and are passed on as port names.
		String sourcePort = event.getParameter(SOURCE_PORT_PARAM);
		if (sourcePort == null) {
			throw new ExecutionException("Source port number not specified via the \"" + SOURCE_PORT_PARAM + "\" parameter");
		}
		String targetPort = event.getParameter(TARGET_PORT_PARAM);
		if (targetPort == null) {
			throw new ExecutionException("Target port number not specified via the \"" + TARGET_PORT_PARAM + "\" parameter");
		}

		Connector connector = new Connector(id);
		
		// Looked up by id in the target graph, so both components must already exist there.
		ETLComponent sourceComponent = graph.getComponent(sourceComponentId);
		if (sourceComponent == null) {
			throw new ExecutionException("Source component not found, ID: " + sourceComponentId);
		}
		ETLComponent targetComponent = graph.getComponent(targetComponentId);
		if (targetComponent == null) {
			throw new ExecutionException("Target component not found, ID: " + targetComponentId);
		}
		
		AddConnectorCommand command = new AddConnectorCommand();
		command.setConnector(connector);
		command.setSourceComponent(sourceComponent);
		command.setTargetComponent(targetComponent);
		// The source port becomes the output side of the connector and the target port the input
		// side.
		command.setOutputPortName(sourcePort);
		command.setInputPortName(targetPort);

		return command;
	}
	
}
