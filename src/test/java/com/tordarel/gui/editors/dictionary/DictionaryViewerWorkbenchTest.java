/*
 * Each test writes a graph whose dictionary holds the given entries, opens it, shows the
 * dictionary wizard on the graph model in a non-blocking dialog, finds the DictionaryViewer and
 * drives it directly. The first renames entry "a" to "b" through the cell modifier and expects a
 * message and unchanged names. The second adds an entry and checks the name it gets.
 */
package com.tordarel.gui.editors.dictionary;

import static com.tordarel.gui.WorkbenchFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.wizard.dict.DictionaryWizard;

/** The dictionary refuses to rename an entry to another entry's name and keeps the old name. */
public class DictionaryViewerWorkbenchTest {

	@Test
	public void duplicateNameIsRefused() throws Exception {
		WizardDialog dialog = openWizard("graph/dict.grf", "<Entry name=\"a\" type=\"string\" input=\"true\"/>\n"
				+ "<Entry name=\"b\" type=\"string\" input=\"true\"/>\n");
		try {
			DictionaryViewer viewer = all(dialog.getShell(), DictionaryViewer.class).get(0);
			TableItem a = null;
			for (TableItem i : viewer.getViewer().getTable().getItems()) {
				if (((GraphDictEntry) i.getData()).getName().equals("a")) a = i;
			}
			// The count before the rename lets the assertion see whether a message was recorded
			// during it.
			int shown = messagesClosed.size();
			// The cell modifier is called directly, just as a finished edit of the name cell would
			// call it.
			viewer.getViewer().getCellModifier().modify(a, "name", "b");
			assertTrue("no error shown", messagesClosed.size() > shown);
			// Both names stay as they were, in their order, so the refused rename left entry "a"
			// untouched.
			assertEquals(List.of("a", "b"), names(viewer));
		} finally {
			dialog.close();
		}
	}

	@Test
	public void newEntryGetsAnUnusedName() throws Exception {
		WizardDialog dialog = openWizard("graph/dictNew.grf", "<Entry name=\"entryName2\" type=\"string\" input=\"true\"/>\n");
		try {
			DictionaryViewer viewer = all(dialog.getShell(), DictionaryViewer.class).get(0);
			viewer.addEntry(null);
			// The new entry is expected to be entryName3, not entryName1, though no entry holds
			// entryName1.
			assertEquals(List.of("entryName2", "entryName3"), names(viewer));
		} finally {
			dialog.close();
		}
	}

	/** Opens the dictionary wizard of a new graph in the given file whose dictionary holds the given entries. */
	private static WizardDialog openWizard(String graphFile, String entries) throws Exception {
		// The graph has only the dictionary and an empty phase 0.
		ETLGraph graph = openGraph(file(project("dict"), graphFile, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Graph id=\"g\" name=\"g\">\n<Global>\n<Dictionary>\n" + entries
				+ "</Dictionary>\n</Global>\n<Phase number=\"0\">\n</Phase>\n</Graph>\n")).getModel();
		WizardDialog dialog = new WizardDialog(shell(), new DictionaryWizard(graph, null));
		// With blocking off, open() returns at once, so the caller gets the dialog while it is
		// shown.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static List<String> names(DictionaryViewer viewer) {
		List<String> names = new ArrayList<>();
		for (GraphDictEntry e : viewer.getEntries()) names.add(e.getName());
		return names;
	}
}
