/*
 * Builds a command that adds one component of the type named by "type", with the given id, at
 * position x, y. All four parameters are required, and the type must be known to the component
 * registry; otherwise ExecutionException is thrown before anything is added.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.commands.AddComponentCommand;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.commands.Command;

public class AddComponentWrapper extends AbstractWrapperHandler {

	private static final String TYPE_PARAM = "type";
	private static final String X_PARAM = "x";
	private static final String Y_PARAM = "y";
	private static final String ID_PARAM = "id";
	
	@Override
	protected Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException {
		String type = event.getParameter(TYPE_PARAM);
		if (type == null) {
			throw new ExecutionException("Component type not specified via the \"" + TYPE_PARAM + "\" parameter");
		}
		String id = event.getParameter(ID_PARAM);
		if (id == null) {
			throw new ExecutionException("Component ID not specified via the \"" + ID_PARAM + "\" parameter");
		}
		// x and y are read as typed parameters and cast to Integer, so their parameter definitions
		// must convert them; any other type throws ClassCastException.
		Integer x = (Integer) event.getObjectParameterForExecution(X_PARAM);
		if (x == null) {
			throw new ExecutionException("Component x position not specified via the \"" + X_PARAM + "\" parameter");
		}
		Integer y = (Integer) event.getObjectParameterForExecution(Y_PARAM);
		if (y == null) {
			throw new ExecutionException("Component y position not specified via the \"" + Y_PARAM + "\" parameter");
		}
		
		ETLComponentDescriptor desc = ComponentRegistry.getInstance().getDescriptor(type);
		if (desc == null) {
			throw new ExecutionException("Invalid component type: " + type);
		}
		
		ETLComponent component = new ETLComponent(desc);
		component.setId(id);
		component.setLocation(x, y);
		
		AddComponentCommand command = new AddComponentCommand();
		command.setGraph(graph);
		command.setComponent(component);
		return command;
	}

}
