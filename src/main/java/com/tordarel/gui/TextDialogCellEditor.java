package com.tordarel.gui;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.TextEditorDialog;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class TextDialogCellEditor extends DialogCellEditor {

		/**
		 * Override to open a text editing dialog; keeps the old value unless the dialog is confirmed.
		 */
		protected Object openDialogBox(Control cellEditorWindow) {
			// A null value opens the dialog with an empty text.
			String value = (String) getValue();
			TextEditorDialog dialog = new TextEditorDialog(getControl().getShell(), "Edit", value != null ? value : "", null);
			dialog.create();
			ShellUtils.centerSmall(dialog.getShell());
			// A cancelled dialog returns the current value unchanged, so the cell is not edited.
			if (dialog.open() != Window.OK) {
				return getValue();
			}
			return dialog.getInputText();
		}
		
		/**
		 * Override to update the button label with the first line of the input text.
		 */
		protected void updateContents(Object value) {
			Label label = getDefaultLabel();
			String stringValue = (String) value;
			if (stringValue == null) {
				label.setText("");
			} else {
				String firstLine = StringUtils.getFirstLine(stringValue);
				if( firstLine != null)
					label.setText(firstLine);
				else
					label.setText("");
			}
		}

	}
