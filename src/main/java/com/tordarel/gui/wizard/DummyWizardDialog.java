/*
 * Shows one wizard page in a wizard dialog by wrapping it in a SinglePageWizard, which getPage
 * casts back to read the page. The dialog can be maximized, shows a shared title image when that
 * image loaded, and labels its Finish button OK.
 */
package com.tordarel.gui.wizard;

import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dummy wizard dialog used for displaying a single page from a wizard. 
 */
public class DummyWizardDialog extends WizardDialog {

	/**
	 * Loaded once for the class and may be null, which createContents checks before setting the
	 * title image.
	 */
	private static Image icon = IconRegistry.getImage("icons/editor64.png"); 
	
	public DummyWizardDialog(Shell parentShell, IWizardPage pageToDisplay) {
		super(parentShell, new SinglePageWizard(pageToDisplay) );
		setShellStyle(getShellStyle() | SWT.MAX);
	}
	
	public IWizardPage getPage() {
		return ((SinglePageWizard)getWizard()).getPage();
	}
	
	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		if (icon != null) {
			setTitleImage(icon);
		}
		return contents;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		
		// Runs after the base class has created the buttons, so the Finish button exists by now
		// and can be relabeled.
		Button okButton = getButton(IDialogConstants.FINISH_ID);
		okButton.setText(IDialogConstants.OK_LABEL);
	}
}
