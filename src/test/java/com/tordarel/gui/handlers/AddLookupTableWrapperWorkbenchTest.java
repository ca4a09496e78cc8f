/*
 * Adds a simple lookup table to a graph by running the addLookupTable command and driving the
 * wizard it opens. The graph defines one record metadata with string fields k and v. The model is
 * stored and written back to the file, and the graph is reopened. The assertions then read the
 * lookup's type, key and metadata from the reloaded model.
 */
package com.tordarel.gui.handlers;

import static com.tordarel.gui.WorkbenchFixture.*;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.GraphModelProvider;
import com.tordarel.gui.model.LookupTable;

/** A simple lookup table added to a graph by the addLookupTable command and its wizard, saved and reopened. */
public class AddLookupTableWrapperWorkbenchTest {

	@Test
	public void lookupTableIsAddedSavedAndReopened() throws Exception {
		IProject p = project("lookups");
		// Metadata0 is the only metadata, so it is the first entry the wizard's combo offers.
		IFile f = file(p, "graph/lookup.grf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Graph id=\"g\" name=\"g\">\n<Global>\n"
				+ "<Metadata id=\"Metadata0\">\n<Record name=\"rec\" type=\"delimited\" fieldDelimiter=\"|\" recordDelimiter=\"\\n\">\n"
				+ "<Field name=\"k\" type=\"string\"/>\n<Field name=\"v\" type=\"string\"/>\n</Record>\n</Metadata>\n</Global>\n"
				+ "<Phase number=\"0\">\n</Phase>\n</Graph>\n");
		MultiPageGraphEditor editor = openGraph(f);
		// The wizard answers are registered before the command that opens the dialog is executed.
		onShell(WizardDialog.class, s -> {
			press(s, IDialogConstants.NEXT_ID); // the type page offers the contributed simple lookup
			Combo metadata = all(s, Combo.class).get(0);
			metadata.select(0);
			// The Modify event is sent by hand so that the wizard's listeners see the selection
			// made in code.
			metadata.notifyListeners(SWT.Modify, null);
			// The second text takes the lookup key, here field k of Metadata0.
			all(s, Text.class).get(1).setText("k");
			press(s, IDialogConstants.FINISH_ID);
		});
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(ParameterizedCommand.generateCommand(
				commands.getCommand("com.tordarel.gui.commands.addLookupTable"), Map.of("id", "LKP0")), null);
		String saved = GraphModelProvider.storeModel(editor.getModel()); // the save behind its licence gate
		// Closed without saving, so the rewritten file is the only source for the reopened graph.
		page().closeEditor(editor, false);
		file(p, "graph/lookup.grf", saved);
		LookupTable t = openGraph(f).getModel().getLookupTable("LKP0");
		// All three values are read from the reopened model.
		assertEquals("simpleLookup", t.getType());
		assertEquals("k", t.getPropertyValue("key").toString());
		assertEquals("Metadata0", t.getPropertyValue("metadata").toString());
	}
}
