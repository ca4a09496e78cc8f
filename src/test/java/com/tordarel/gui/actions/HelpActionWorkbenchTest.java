/*
 * Opens a graph, selects its reader, runs the Help action, then polls the open shells for a
 * browser showing the reader's help page and closes that shell. The URL is checked after decoding.
 */
package com.tordarel.gui.actions;

import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.editors.GraphEditor;

/** The component's Help opens the help window on the page of its type. */
public class HelpActionWorkbenchTest {

	@Test
	public void helpOpensTheComponentsPage() throws Exception {
		GraphEditor editor = WorkbenchFixture.openGraph(
				WorkbenchFixture.file(WorkbenchFixture.project("helpProject"), "graph/help.grf", WorkbenchFixture.GRAPH)).getGraphEditor();
		GraphicalViewer viewer = editor.getGraphicalViewer();
		// The selection is the reader's edit part, looked up through the viewer's registry by
		// model object, since the action works on the viewer's selection.
		viewer.setSelection(new StructuredSelection(viewer.getEditPartRegistry().get(editor.getModel().getComponent("DATA_READER0"))));
		SelectionAction help = (SelectionAction) editor.getActionRegistry().getAction(HelpAction.actionId);
		// update recomputes the action's state from the current selection before run.
		help.update();
		help.run();
		String url = null;
		// The help window loads asynchronously, so the shells are polled up to 100 times with 100
		// ms of event spinning each, about ten seconds in all.
		for (int i = 0; i < 100 && url == null; i++) {
			WorkbenchFixture.spin(100);
			for (Shell shell : Display.getCurrent().getShells()) {
				Browser browser = browser(shell);
				// Only a browser whose URL already names datareader.html counts; shells without a
				// browser, or still on another page, are passed over.
				if (browser != null && browser.getUrl().contains("datareader.html")) {
					url = browser.getUrl();
					shell.close();
				}
			}
		}
		// The URL is decoded because it may arrive percent-encoded; String.valueOf makes the
		// failure message "null" when no page was found.
		assertTrue(String.valueOf(url), url != null && URLDecoder.decode(url, "UTF-8").contains("/com.tordarel.gui.docs/docs/datareader.html"));
	}

	/**
	 * Depth-first search that returns the first Browser in the control's tree, or null if there is
	 * none.
	 */
	private static Browser browser(Control control) {
		if (control instanceof Browser) return (Browser) control;
		if (control instanceof Composite) for (Control c : ((Composite) control).getChildren()) {
			Browser found = browser(c);
			if (found != null) return found;
		}
		return null;
	}
}
