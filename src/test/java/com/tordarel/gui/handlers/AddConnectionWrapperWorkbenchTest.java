/*
 * Adds a JMS connection to an empty graph by running the addConnection command. The test answers
 * the connection dialog the command opens, then stores the model. The stored text is written back
 * to the file and reopened, so the assertions check the connection as read back from the saved
 * graph.
 */
package com.tordarel.gui.handlers;

import static com.tordarel.gui.WorkbenchFixture.*;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.jms.JmsConnectionEditDialog;
import com.tordarel.gui.jms.JmsConnectionModel;
import com.tordarel.gui.model.GraphModelProvider;

/** A JMS connection added to a graph by the addConnection command, saved and read back. */
public class AddConnectionWrapperWorkbenchTest {

	@Test
	public void jmsConnectionIsAddedSavedAndReadBack() throws Exception {
		// The graph starts with an empty Global section, so JMS0 can only come from the command.
		IProject p = project("jmsconn");
		IFile f = file(p, "graph/jms.grf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Graph id=\"g\" name=\"g\">\n<Global>\n</Global>\n"
				+ "<Phase number=\"0\">\n</Phase>\n</Graph>\n");
		MultiPageGraphEditor editor = openGraph(f);
		// Registered before the command runs: the first text gets the connection name, the second
		// combo the provider URL, and OK confirms.
		onShell(JmsConnectionEditDialog.class, s -> {
			all(s, Text.class).get(0).setText("orders");
			all(s, Combo.class).get(1).setText("tcp://localhost:61616");
			press(s, IDialogConstants.OK_ID);
		});
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(ParameterizedCommand.generateCommand(
				commands.getCommand("com.tordarel.gui.commands.addConnection"), Map.of("type", "JMS", "id", "JMS0")), null);
		String saved = GraphModelProvider.storeModel(editor.getModel()); // the save behind its licence gate
		// Closed without saving, so the file changes only through the write on the next line.
		page().closeEditor(editor, false);
		file(p, "graph/jms.grf", saved);
		// The connection is read from a newly opened editor on the rewritten file.
		JmsConnectionModel c = (JmsConnectionModel) openGraph(f).getModel().getConnection("JMS0");
		assertEquals("orders", c.getPropertyValue(JmsConnectionModel.NAME_PROPERTY).toString());
		assertEquals("tcp://localhost:61616", c.getPropertyValue(JmsConnectionModel.PROVIDER_URL_PROPERTY).toString());
	}
}
