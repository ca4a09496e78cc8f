// Range dialog whose number of ranges is not fixed by the port count: it starts with the ranges
// of the value (at least portNo) and ranges can be added and removed.
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.jface.FieldRowEditor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.metadata.DataRecordMetadata;

public class AdjustableRangeDialog extends RangeDialog {

	/**
	 * These lie above CLIENT_ID, so they do not clash with the standard button IDs.
	 */
	private static final int ADD_ID = IDialogConstants.CLIENT_ID + 1;
	private static final int REMOVE_ID = IDialogConstants.CLIENT_ID + 2;

	public AdjustableRangeDialog(Shell parentShell, String dialogTitle, ExString initialValue, DataRecordMetadata keyMetadata, int portNo,
			IInputValidator validator) {
		super(parentShell, dialogTitle, initialValue, keyMetadata, Math.max(portNo, rangeCount(initialValue)), validator);
	}

	/**
	 * Counts the ';'-separated ranges; N plain split points stand for N+1 ranges.
	 */
	private static int rangeCount(ExString value) {
		String text = (value == null) ? null : value.getValue();
		if (text == null || text.trim().isEmpty()) {
			return 0;
		}
		// "1;5;9" holds 3 split points, so 4 ranges; "(1,5);<5,9)" has brackets and gives 2.
		// Trailing empty pieces are dropped, so "1;5;" counts as "1;5".
		int count = text.split(";").length;
		return text.matches("(?s).*[(<].*") ? count : count + 1;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Created before super's buttons, so they come before OK and Cancel.
		createButton(parent, ADD_ID, "Add range", false);
		createButton(parent, REMOVE_ID, "Remove range", false);
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == ADD_ID) {
			for (int i = 0; i < fieldCount; i++) {
				// Every field editor gets one empty from/to row, so the rows stay lined up across
				// fields.
				rangeComposites[i].addRow(new ExType[] { parseField(i, ""), parseField(i, "") });
			}
			portCount++;
		} else if (buttonId == REMOVE_ID) {
			// The first editor's selection is removed from all of them.
			int[] selection = rangeComposites[0].getSelectedIndices();
			for (FieldRowEditor editor : rangeComposites) {
				editor.removeRows(selection);
			}
			portCount -= selection.length;
		} else {
			super.buttonPressed(buttonId);
			return;
		}
		updateErrors();
	}
}
