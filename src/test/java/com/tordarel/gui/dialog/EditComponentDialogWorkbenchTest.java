/*
 * Opens the edit dialog for the graph's reader without blocking, types a name and a description,
 * presses Apply and closes the dialog. The component then holds both values, and one undo on the
 * editor's stack brings the description back to empty.
 */
package com.tordarel.gui.dialog;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.actions.EditComponentAction;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLComponent;

/** Behind its licence gate: the edit component dialog renames and describes a component; Apply runs it on the editor's stack. */
public class EditComponentDialogWorkbenchTest {

	/**
	 * setText is wrapped in FocusIn and FocusOut events, as a user's edit would be, for any
	 * listeners that act on focus changes.
	 */
	private static void type(Text text, String value) {
		text.notifyListeners(SWT.FocusIn, new Event());
		text.setText(value);
		text.notifyListeners(SWT.FocusOut, new Event());
	}

	@Test
	public void nameAndDescriptionAreAppliedAndUndone() throws Exception {
		GraphEditor editor = WorkbenchFixture.openGraph(WorkbenchFixture.file(WorkbenchFixture.project("editComponent"), "graph/e.grf",
				WorkbenchFixture.GRAPH)).getGraphEditor();
		ETLComponent reader = editor.getModel().getComponent("DATA_READER0");
		EditComponentDialog dialog = new EditComponentDialog(WorkbenchFixture.shell(), reader,
				(EditComponentAction) editor.getActionRegistry().getAction(EditComponentAction.EDIT_COMPONENT));
		// Without blocking, open returns at once, so the test can drive the dialog's widgets
		// itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			type(dialog.getHeaderField(), "People");
			// The second Text in the dialog's shell is taken as the description field, so this
			// depends on the order in which the dialog creates its text fields.
			type(WorkbenchFixture.find(dialog.getShell(), Text.class).get(1), "reads the people");
			WorkbenchFixture.press(WorkbenchFixture.button(dialog.getShell(), "Apply"));
		} finally {
			// Closed in finally so a failing step does not leave the dialog open for the following
			// tests.
			dialog.close();
		}
		assertEquals("People", reader.getName().getValue());
		assertEquals("reads the people", reader.getDescription().getValue());
		// Undoing the single command that Apply ran takes back the description, which then reads
		// as an empty string.
		editor.getCommandStack().undo();
		assertEquals("", reader.getDescription().toString());
	}
}
