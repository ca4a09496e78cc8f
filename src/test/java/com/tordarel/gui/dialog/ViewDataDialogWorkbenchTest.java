/*
 * Builds the dialog's widgets without opening it, finds the start field, the count combo and OK by
 * their contents, and sets wrong values to check that OK stays disabled.
 */
package com.tordarel.gui.dialog;

import static org.junit.Assert.assertFalse;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;

/** View data: the options dialog keeps OK disabled while the start record or the count is wrong. */
public class ViewDataDialogWorkbenchTest {

	@Test
	public void okStaysDisabledWhileOneOfStartAndCountIsWrong() {
		ViewDataDialog dialog = new ViewDataDialog(WorkbenchFixture.shell(), true, true, "UTF-8");
		dialog.create();
		try {
			// The start field is the Text whose initial value is "1", and the count is the combo
			// that offers "1000".
			Text start = WorkbenchFixture.find(dialog.getShell(), Text.class).stream().filter(t -> t.getText().equals("1")).findFirst().get();
			Combo count = WorkbenchFixture.find(dialog.getShell(), Combo.class).stream().filter(c -> c.indexOf("1000") >= 0).findFirst().get();
			// OK is the button whose data is the OK id, which is how JFace tags the buttons it
			// creates.
			Button ok = WorkbenchFixture.find(dialog.getShell(), Button.class).stream()
					.filter(b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())).findFirst().get();
			// A start of 0 is wrong while a count of 100 is right, so OK must be disabled.
			start.setText("0");
			count.setText("100");
			assertFalse(ok.isEnabled());
			// Here the count of 0 is wrong; changing only the start afterwards must not enable OK
			// while the count is still wrong.
			start.setText("1");
			count.setText("0");
			start.setText("5");
			assertFalse(ok.isEnabled());
		} finally {
			dialog.close();
		}
	}
}
