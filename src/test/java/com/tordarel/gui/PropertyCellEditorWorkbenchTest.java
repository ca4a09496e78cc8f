/*
 * Checks that the "..." button of PropertyCellEditor opens a dialog whose property sheet writes
 * edits straight into the given source, and that cancelling puts back the values the source had.
 * The dialog is driven from a callback handed to WorkbenchFixture.onDialog before the button is
 * pressed. The callback records what the source held after the edit, then presses Cancel.
 */
package com.tordarel.gui;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySheetEntry;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;
import org.junit.Test;

public class PropertyCellEditorWorkbenchTest {

	/** A value edited in the dialog's property sheet is put back when the dialog is cancelled. */
	@Test
	public void cancelPutsBackEditedValues() {
		// Backs the anonymous source: reads and writes go straight to this map, so the test sees
		// both the sheet's write and the value put back on Cancel.
		final Map<Object, Object> values = new HashMap<Object, Object>();
		values.put("name", "orders");
		values.put("rows", "10");
		// isPropertySet always answers true and resetPropertyValue does nothing, so only
		// getPropertyValue and setPropertyValue matter here.
		IPropertySource source = new IPropertySource() {
			public Object getEditableValue() {
				return this;
			}

			public IPropertyDescriptor[] getPropertyDescriptors() {
				return new IPropertyDescriptor[] { new TextPropertyDescriptor("name", "Name"), new TextPropertyDescriptor("rows", "Rows") };
			}

			public Object getPropertyValue(Object id) {
				return values.get(id);
			}

			public boolean isPropertySet(Object id) {
				return true;
			}

			public void resetPropertyValue(Object id) {
			}

			public void setPropertyValue(Object id, Object value) {
				values.put(id, value);
			}
		};
		Shell shell = new Shell(WorkbenchFixture.shell());
		try {
			PropertyCellEditor editor = new PropertyCellEditor();
			editor.setMainProperty("name");
			editor.create(shell);
			editor.setValue(source);
			// One-element array so the lambda can hand out the value seen inside the dialog. It
			// must be read before Cancel, because Cancel restores "10".
			String[] edited = { null };
			// Registered before the button press that opens the dialog, so it is waiting when the
			// dialog appears.
			WorkbenchFixture.onDialog(dialog -> {
				Tree sheet = WorkbenchFixture.find(dialog, Tree.class).get(0);
				IPropertySheetEntry rows = entry(sheet.getItems(), "Rows");
				rows.getEditor(sheet).setValue("20");
				rows.applyEditorValue();
				edited[0] = (String) values.get("rows");
				WorkbenchFixture.press(WorkbenchFixture.button(dialog, "Cancel"));
			});
			WorkbenchFixture.press(WorkbenchFixture.button(shell, "..."));
			// The first assertion proves the edit reached the source while the dialog was open;
			// the second proves Cancel restored the original value.
			assertEquals("20", edited[0]);
			assertEquals("10", values.get("rows"));
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Depth-first search by label through the items and their children, such as properties under
	 * category items. It returns null when no item matches, so a missing label fails at the first
	 * use of the result.
	 */
	private static IPropertySheetEntry entry(TreeItem[] items, String label) {
		for (TreeItem item : items) {
			if (item.getText().equals(label)) return (IPropertySheetEntry) item.getData();
			IPropertySheetEntry entry = entry(item.getItems(), label);
			if (entry != null) return entry;
		}
		return null;
	}
}
