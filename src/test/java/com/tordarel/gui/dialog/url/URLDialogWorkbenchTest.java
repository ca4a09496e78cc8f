package com.tordarel.gui.dialog.url;

import static com.tordarel.gui.WorkbenchFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.tordarel.gui.dialog.url.combobox.TreeImageCombo;
import com.tordarel.gui.dialog.url.resource.browser.SelectionModeEnum;
import com.tordarel.gui.dialog.url.resource.panel.RemotePanel;
import com.tordarel.gui.model.ETLGraph;

/** Job 35: the URL dialog opens without an error and reports a remote address that cannot be reached. */
public class URLDialogWorkbenchTest {

	@Test
	public void failingRemoteAddressShowsItsMessage() {
		URLDialog dialog = new URLDialog(shell());
		URLDialogConfiguration configuration = new URLDialogConfiguration((ETLGraph) null);
		configuration.setSelectionModeEnum(SelectionModeEnum.FILE_ONLY); // as ResourceUtil opens it
		dialog.setConfiguration(configuration);
		dialog.setInputData(null);
		dialog.setBlockOnOpen(false);
		int closed = messagesClosed.size(); // the panels are given their bookmarks: opening reports nothing
		dialog.open();
		spin(1000);
		assertEquals(messagesClosed.toString(), closed, messagesClosed.size());
		try {
			RemotePanel remote = null;
			for (RemotePanel r : all(dialog.getShell(), RemotePanel.class)) {
				if (r.getClass() == RemotePanel.class) remote = r;
			}
			TreeImageCombo address = all(remote, TreeImageCombo.class).get(0);
			address.setText("ftp://localhost:1/in.txt"); // nothing listens on port 1
			int before = messagesClosed.size();
			Event enter = new Event();
			enter.character = '\r';
			all(address, Text.class).get(0).notifyListeners(SWT.KeyUp, enter);
			spin(500);
			String shown = String.join("\n", messagesClosed.subList(before, messagesClosed.size()));
			assertTrue(shown, shown.contains("Connection refused"));
		} finally {
			dialog.close();
		}
	}
}
