package com.tordarel.gui.jface.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.tordarel.gui.PluginFixture;

public class PropertiesDialogTest {

	/** With fixed keys (as the Oracle writer's parameters open it) a value is entered; no entry is added or removed. */
	@Test
	public void fixedKeysTakeValues() {
		PluginFixture.start(); // GraphEditor.getResources() needs the plug-in's preferences
		Shell shell = new Shell();
		try {
			PropertiesDialog dialog = new PropertiesDialog(shell, "Parameters", "", true, new String[] { "rows" });
			dialog.setBlockOnOpen(false);
			dialog.open();
			// Dispatches until the queue is empty so the non-blocking dialog is built and laid out
			// before its table is searched.
			while (shell.getDisplay().readAndDispatch()) {
			}
			Table table = table(dialog.getShell());
			assertTrue(table.isEnabled());
			// No menu, so no entry can be added or removed.
			assertNull(table.getMenu());
			edit(table, 0, 1, "1000");
			dialog.getOkButton().notifyListeners(SWT.Selection, new Event());
			assertEquals("{rows=1000}", dialog.getProperties().toString());
		} finally {
			shell.dispose();
		}
	}

	/** A rename to the name of a row holding the same value is refused, and both rows stay. */
	@Test
	public void renameClashKeepsOtherEntry() {
		PluginFixture.start();
		Shell shell = new Shell();
		try {
			PropertiesDialog dialog = new PropertiesDialog(shell, "Parameters", "a=v\nb=v");
			dialog.setBlockOnOpen(false);
			dialog.open();
			while (shell.getDisplay().readAndDispatch()) {
			}
			Table table = table(dialog.getShell());
			// Row 1, key b, is renamed to row 0's key a; both hold v.
			edit(table, 1, 0, table.getItem(0).getText(0));
			dialog.getOkButton().notifyListeners(SWT.Selection, new Event());
			String value = dialog.getValue();
			assertTrue(value, value.contains("a=v\n") && value.contains("b=v\n"));
		} finally {
			shell.dispose();
		}
	}

	/** Selects the row, clicks its cell as a user does, and enters the text in the cell editor that opens. */
	private static void edit(Table table, int row, int column, String text) {
		table.setSelection(row);
		Rectangle cell = table.getItem(row).getBounds(column);
		Event click = new Event();
		click.button = 1;
		// Two pixels inside the cell so the click lands on that column.
		click.x = cell.x + 2;
		click.y = cell.y + 2;
		table.notifyListeners(SWT.MouseDown, click);
		// Only the visible Text is the open cell editor; DefaultSelection commits it as Enter
		// does.
		for (Control editor : table.getChildren()) {
			if (!(editor instanceof Text) || !editor.isVisible()) continue;
			((Text) editor).setText(text);
			editor.notifyListeners(SWT.DefaultSelection, new Event());
		}
	}

	private static Table table(Composite c) {
		for (Control child : c.getChildren()) {
			// Depth first: the first table found in any child composite.
			Table t = child instanceof Table ? (Table) child : child instanceof Composite ? table((Composite) child) : null;
			if (t != null) return t;
		}
		return null;
	}
}
