package com.tordarel.gui;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a line number between 1 and the last line of a document; getValue() returns it as typed.
 */
public class GotoLineDialog extends InputDialog {

	public GotoLineDialog(Shell shell, final int lastLine) {
		super(shell, "Go to Line", "Enter line number (1.." + lastLine + "):", "", new IInputValidator() {
			public String isValid(String newText) {
				try {
					// Surrounding whitespace is allowed and both ends of the range are inclusive.
					// If lastLine is below 1, every number is rejected.
					int line = Integer.parseInt(newText.trim());
					return line >= 1 && line <= lastLine ? null : "Line number out of range";
				} catch (NumberFormatException e) {
					return "Not a line number";
				}
			}
		});
	}
}
