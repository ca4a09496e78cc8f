/*
 * Wizard dialog whose shell is application-modal with standard dialog trim and the default
 * orientation.
 */
package com.tordarel.gui.dialog;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * WizardDialog with an application modal dialog shell style.
 */
public class ShellStyledWizardDialog extends WizardDialog {

	public ShellStyledWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
		// Set in the constructor so the style applies when the shell is created later on open.
		setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | getDefaultOrientation());
	}
}
