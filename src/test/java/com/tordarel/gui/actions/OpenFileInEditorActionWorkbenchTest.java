/*
 * Creates a data file and a graph whose reader points at it, fills a fresh menu manager from the
 * viewer's context menu provider with the reader selected, runs the menu's Open file action and
 * checks which file the active editor shows. The menu is built directly and never displayed.
 */
package com.tordarel.gui.actions;

import static org.junit.Assert.assertEquals;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IFileEditorInput;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.editors.GraphEditor;

/** The component's context menu offers Open file for its file property, which opens the file. */
public class OpenFileInEditorActionWorkbenchTest {

	@Test
	public void openFileOpensTheReadersFile() throws Exception {
		IProject project = WorkbenchFixture.project("openFileProject");
		// This is the file the reader's property resolves to once the graph's directory
		// placeholder is replaced below.
		IFile data = WorkbenchFixture.file(project, "data-in/people.txt", "Ann;30\n");
		// With ${DATAIN_DIR} replaced by data-in, the reader's file URL points at
		// data-in/people.txt, the file created above.
		GraphEditor editor = WorkbenchFixture.openGraph(WorkbenchFixture.file(project, "graph/open.grf", WorkbenchFixture.GRAPH.replace("${DATAIN_DIR}", "data-in"))).getGraphEditor();
		GraphicalViewer viewer = editor.getGraphicalViewer();
		viewer.setSelection(new StructuredSelection(viewer.getEditPartRegistry().get(editor.getModel().getComponent("DATA_READER0"))));
		ContextMenuProvider menu = (ContextMenuProvider) viewer.getContextMenu();
		MenuManager items = new MenuManager();
		// Calling menuAboutToShow directly fills the manager with the same items the real context
		// menu would get, without showing a menu.
		menu.menuAboutToShow(items);
		find(items, "Open file").run();
		// Spinning lets the editor that the action opened finish opening and become active.
		WorkbenchFixture.spin();
		// The active editor's input must be exactly the data file created at the start.
		assertEquals(data, ((IFileEditorInput) WorkbenchFixture.page().getActiveEditor().getEditorInput()).getFile());
	}

	/**
	 * Returns the first action item whose text equals the given text exactly; an item with that
	 * text but another action class fails with a ClassCastException.
	 */
	private static OpenFileInEditorAction find(IMenuManager menu, String text) {
		for (IContributionItem item : menu.getItems()) {
			if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText()))
				return (OpenFileInEditorAction) ((ActionContributionItem) item).getAction();
		}
		// An AssertionError makes a missing item show up as a test failure, not an error.
		throw new AssertionError("no " + text + " in the context menu");
	}
}
