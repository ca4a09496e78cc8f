/*
 * Base tray dialog that, where the platform's dismissal alignment is right, moves the OK button
 * after the other buttons before the dialog sizes itself.
 */
package com.tordarel.gui.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public abstract class ButtonAlignedTrayDialog extends TrayDialog {

	protected ButtonAlignedTrayDialog(Shell shell) {
		super(shell);
	}

	@Override
    protected void initializeBounds() {
		Shell shell = getShell();
		if (shell != null && shell.getDisplay().getDismissalAlignment() == SWT.RIGHT) {
	        Button defaultButton = shell.getDefaultButton();
	        Button okButton = getButton(IDialogConstants.OK_ID);
	        Button cancelButton = getButton(IDialogConstants.CANCEL_ID);
	        if (defaultButton == null && okButton != null && cancelButton != null) {
	          // Runs only when there is no default button and both OK and Cancel exist; the button
	          // bar is laid out again so the new order is in place before super computes the
	          // bounds.
	          okButton.moveBelow(null);
	          ((Composite)buttonBar).layout();
	        }
		}
		super.initializeBounds();
	}

}
