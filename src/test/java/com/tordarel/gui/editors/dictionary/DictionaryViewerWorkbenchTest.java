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

/** Job 34: the dictionary refuses to rename an entry to another entry's name and keeps the old name. */
public class DictionaryViewerWorkbenchTest {

	@Test
	public void duplicateNameIsRefused() throws Exception {
		ETLGraph graph = openGraph(file(project("dict"), "graph/dict.grf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Graph id=\"g\" name=\"g\">\n<Global>\n<Dictionary>\n<Entry name=\"a\" type=\"string\" input=\"true\"/>\n"
				+ "<Entry name=\"b\" type=\"string\" input=\"true\"/>\n</Dictionary>\n</Global>\n<Phase number=\"0\">\n</Phase>\n</Graph>\n")).getModel();
		WizardDialog dialog = new WizardDialog(shell(), new DictionaryWizard(graph, null));
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			DictionaryViewer viewer = all(dialog.getShell(), DictionaryViewer.class).get(0);
			TableItem a = null;
			for (TableItem i : viewer.getViewer().getTable().getItems()) {
				if (((GraphDictEntry) i.getData()).getName().equals("a")) a = i;
			}
			int shown = messagesClosed.size();
			viewer.getViewer().getCellModifier().modify(a, "name", "b");
			assertTrue("no error shown", messagesClosed.size() > shown);
			List<String> names = new ArrayList<>();
			for (GraphDictEntry e : viewer.getEntries()) names.add(e.getName());
			assertEquals(List.of("a", "b"), names);
		} finally {
			dialog.close();
		}
	}

	@Test
	public void newEntryGetsAnUnusedName() throws Exception {
		ETLGraph graph = openGraph(file(project("dict"), "graph/dictNew.grf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Graph id=\"g\" name=\"g\">\n<Global>\n<Dictionary>\n<Entry name=\"entryName2\" type=\"string\" input=\"true\"/>\n"
				+ "</Dictionary>\n</Global>\n<Phase number=\"0\">\n</Phase>\n</Graph>\n")).getModel();
		WizardDialog dialog = new WizardDialog(shell(), new DictionaryWizard(graph, null));
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			DictionaryViewer viewer = all(dialog.getShell(), DictionaryViewer.class).get(0);
			viewer.addEntry(null);
			List<String> names = new ArrayList<>();
			for (GraphDictEntry e : viewer.getEntries()) names.add(e.getName());
			assertEquals(List.of("entryName2", "entryName3"), names);
		} finally {
			dialog.close();
		}
	}
}
