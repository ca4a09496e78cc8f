/*
 * Runs the addComponent and addConnector commands through the workbench handler service on a graph
 * open in the editor. It checks that the component lands at the given location and that the edge
 * links it to an existing component. Two undos on the editor's command stack then remove both
 * again.
 */
package com.tordarel.gui.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;

/** The addComponent and addConnector commands, run through the handler service. */
public class AddComponentWrapperWorkbenchTest {

	/**
	 * Finds the command by its id under the plug-in's command prefix, binds the parameter map to
	 * it, and executes it with no triggering event.
	 */
	private static void run(String id, Map<String, Object> parameters) throws Exception {
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		ParameterizedCommand command = ParameterizedCommand.generateCommand(commands.getCommand("com.tordarel.gui.commands." + id), parameters);
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(command, null);
	}

	@Test
	public void addsAComponentAtXAndYAndConnectsIt() throws Exception {
		// The fixture graph already holds TRASH0, which the connector below targets.
		MultiPageGraphEditor editor = WorkbenchFixture.openGraph(
				WorkbenchFixture.file(WorkbenchFixture.project("commandProject"), "graph/add.grf", WorkbenchFixture.GRAPH));
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("type", "SIMPLE_COPY");
		parameters.put("id", "COPY0");
		parameters.put("x", 120);
		parameters.put("y", 240);
		run("addComponent", parameters);
		ETLGraph graph = editor.getModel();
		ETLComponent copy = graph.getComponent("COPY0");
		assertEquals(120, copy.getLocation().x);
		assertEquals(240, copy.getLocation().y);

		// Cleared so that the component's type, x and y are not passed on to addConnector.
		parameters.clear();
		parameters.put("id", "Edge1");
		parameters.put("source.component", "COPY0");
		parameters.put("source.port", "0");
		parameters.put("target.component", "TRASH0");
		parameters.put("target.port", "1");
		run("addConnector", parameters);
		// The new edge is COPY0's first output connector, and its target is the existing TRASH0.
		assertEquals(graph.getComponent("TRASH0"), copy.getOutputConnectors().get(0).getTarget());

		// Undoes the connector first and then the component, in reverse order of execution.
		editor.getGraphEditor().getCommandStack().undo();
		editor.getGraphEditor().getCommandStack().undo();
		assertNull(graph.getComponent("COPY0"));
	}
}
