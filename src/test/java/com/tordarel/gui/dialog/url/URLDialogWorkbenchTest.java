/*
 * Opens the URL dialog without blocking, finds its panels and widgets by type through the
 * workbench fixture, and drives them with synthetic SWT events. Each dialog test counts the
 * entries in `messagesClosed` before and after an action, so only messages raised by that action
 * are checked. The dialog is closed in `finally`, so a failed assertion does not leave its shell
 * open for the next test. The last test needs no widgets: it lists a workspace folder through the
 * resource model directly.
 */
package com.tordarel.gui.dialog.url;

import static com.tordarel.gui.WorkbenchFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.tordarel.gui.dialog.url.combobox.TreeImageCombo;
import com.tordarel.gui.dialog.url.resource.browser.SelectionModeEnum;
import com.tordarel.gui.dialog.url.resource.model.URLIResourceModel;
import com.tordarel.gui.dialog.url.resource.model.URLResource;
import com.tordarel.gui.dialog.url.resource.panel.LocalResourcePanel;
import com.tordarel.gui.dialog.url.resource.panel.RemotePanel;
import com.tordarel.gui.model.ETLGraph;

/** The URL dialog opens without an error and reports a remote address that cannot be reached; its bookmarks; the workspace listing. */
public class URLDialogWorkbenchTest {

	@Test
	public void failingRemoteAddressShowsItsMessage() {
		URLDialog dialog = new URLDialog(shell());
		// The configuration gets a null graph, so the dialog opens with no graph behind it.
		URLDialogConfiguration configuration = new URLDialogConfiguration((ETLGraph) null);
		configuration.setSelectionModeEnum(SelectionModeEnum.FILE_ONLY); // as ResourceUtil opens it
		dialog.setConfiguration(configuration);
		dialog.setInputData(null);
		dialog.setBlockOnOpen(false);
		// The count is taken before `open`, so any message raised while the dialog builds its
		// panels makes the assertion below fail and shows the list's contents.
		int closed = messagesClosed.size(); // the panels are given their bookmarks: opening reports nothing
		dialog.open();
		spin(1000);
		assertEquals(messagesClosed.toString(), closed, messagesClosed.size());
		try {
			RemotePanel remote = null;
			// Only an instance whose class is exactly `RemotePanel` is kept, so subclasses of the
			// panel are skipped; if there are several, the last one found wins.
			for (RemotePanel r : all(dialog.getShell(), RemotePanel.class)) {
				if (r.getClass() == RemotePanel.class) remote = r;
			}
			TreeImageCombo address = all(remote, TreeImageCombo.class).get(0);
			address.setText("ftp://localhost:1/in.txt"); // nothing listens on port 1
			int before = messagesClosed.size();
			Event enter = new Event();
			enter.character = '\r';
			// A key-up event carrying a carriage return on the combo's inner text field stands in
			// for the user pressing Enter in the address box.
			all(address, Text.class).get(0).notifyListeners(SWT.KeyUp, enter);
			spin(500);
			// Only the messages recorded after `before` are joined, so text shown earlier in the
			// test cannot satisfy the check.
			String shown = String.join("\n", messagesClosed.subList(before, messagesClosed.size()));
			assertTrue(shown, shown.contains("Connection refused"));
		} finally {
			dialog.close();
		}
	}

	@Test
	public void localPanelOffersAParameterFolderAndGoesThere() throws Exception {
		IProject p = project("bookmarks");
		file(p, "data-in/codes.csv", "A;Alpha\n");
		// The graph's global property file `workspace.prm` supplies the parameters the bookmark
		// list offers, such as the data-in folder.
		ETLGraph graph = openGraph(file(p, "graph/b.grf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Graph id=\"g\" name=\"g\">"
				+ "<Global><Property fileURL=\"workspace.prm\"/></Global><Phase number=\"0\"/></Graph>")).getModel();
		URLDialog dialog = new URLDialog(shell());
		dialog.setConfiguration(new URLDialogConfiguration(graph));
		dialog.setInputData(null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		spin(1000);
		try {
			LocalResourcePanel local = all(dialog.getShell(), LocalResourcePanel.class).get(0);
			for (CTabItem tab : all(dialog.getShell(), CTabFolder.class).get(0).getItems())
				if (tab.getControl() == local) tab.getParent().setSelection(tab); // the Local files tab
			spin(500);
			all(all(local, TreeImageCombo.class).get(0), Button.class).get(0).notifyListeners(SWT.Selection, new Event()); // the bookmark list drops down
			List<String> offered = new ArrayList<>();
			for (Shell dropDown : dialog.getShell().getShells()) {
				// Only the visible child shell is the open drop-down; hidden shells are skipped.
				if (!dropDown.isVisible()) continue;
				Table bookmarks = all(dropDown, Table.class).get(0);
				for (TableItem item : bookmarks.getItems()) offered.add(item.getText().trim());
				bookmarks.setSelection(offered.indexOf("${DATAIN_DIR}"));
				// `setSelection` sends no event in SWT, so the selection event is fired by hand to
				// make the panel go to the chosen folder.
				bookmarks.notifyListeners(SWT.Selection, new Event());
			}
			spin(1000);
			// The user's home folder is expected among the bookmarks as well as the parameter
			// folders.
			assertTrue(offered.toString(), offered.contains(System.getProperty("user.home")));
			List<String> shown = new ArrayList<>();
			// Column 0 of the panel's file table holds the entry names, so `codes.csv` shows only
			// if the panel moved into `data-in`.
			for (TableItem item : all(local, Table.class).get(0).getItems()) shown.add(item.getText(0));
			assertTrue(offered + " " + shown, shown.contains("codes.csv"));
		} finally {
			dialog.close();
			page().closeAllEditors(false);
		}
	}

	@Test
	public void workspaceParentEntryHasTheParentsPath() throws Exception {
		IProject p = project("updots");
		file(p, "data-in/codes.csv", "A;Alpha\n");
		// Entry 0 of the folder's listing is the parent entry; its path must be the project's
		// location in portable, slash-separated form.
		URLResource up = new URLIResourceModel(p.getFolder("data-in")).listURLResources()[0];
		assertEquals("..", up.getName());
		assertEquals(p.getLocation().toPortableString(), up.getPathFile());
	}
}
