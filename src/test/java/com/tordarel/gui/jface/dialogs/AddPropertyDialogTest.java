/*
 * Checks that emptying a property's name, then its value, in the add-property dialog shows the
 * matching error text and disables OK.
 */
package com.tordarel.gui.jface.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.tordarel.gui.PluginFixture;

public class AddPropertyDialogTest {

	@Test
	public void emptyNameAndValueShowTheEditorsTexts() {
		PluginFixture.start(); // GraphEditor.getResources() needs the plug-in's preferences
		Shell shell = new Shell();
		try {
			AddPropertyDialog dialog = new AddPropertyDialog(shell, "", "");
			dialog.create();
			// Indexes the name text's siblings: the test takes index 2 as the value text and index
			// 3 as the error text.
			Control[] area = dialog.getNameText().getParent().getChildren();
			Text valueText = (Text) area[2], errorText = (Text) area[3];
			valueText.setText("v");
			// Setting and then clearing the name fires the modify handling that reports an empty
			// name.
			dialog.getNameText().setText("x");
			dialog.getNameText().setText("");
			assertEquals("Property name is empty!", errorText.getText());
			valueText.setText("");
			assertEquals("Property value is empty!", errorText.getText());
			// With both fields empty, OK stays disabled.
			assertFalse(dialog.getOkButton().isEnabled());
		} finally {
			shell.dispose();
		}
	}
}
