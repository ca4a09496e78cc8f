/*
 * Shows a single wizard page as an ordinary dialog by wrapping it in a SinglePageWizard inside a
 * lockable wizard dialog. It adds a maximise button and a class-wide title icon, and relabels the
 * Finish button as OK. getPage reaches the page back through the wrapping wizard.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.Lockable;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.SinglePageWizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Wrapper around {@link LockableWizardDialog}, which allows to show single
 * {@link IWizardPage} in a dialog instead of a wizard page. Eg. it shows OK and
 * Cancel button.
 * 
 */
public class WizardPageDialog extends LockableWizardDialog {

    /**
     * Loaded once and shared by every instance. If the registry returns null, createContents
     * leaves the title image unset.
     */
    private static Image icon = IconRegistry.getImage("icons/editor64.png"); //$NON-NLS-1$
    
	public WizardPageDialog(Shell parentShell, IWizardPage pageToDisplay, Lockable lockable) {
		super(parentShell, new SinglePageWizard(pageToDisplay), lockable);
		setShellStyle(getShellStyle() | SWT.MAX);
	}

	public WizardPageDialog(Shell parentShell, IWizardPage pageToDisplay, Class<?> lockableClass) {
		super(parentShell, new SinglePageWizard(pageToDisplay), lockableClass);
		setShellStyle(getShellStyle() | SWT.MAX);
        }

	public IWizardPage getPage() {
		// The cast holds because both constructors pass a SinglePageWizard.
		return ((SinglePageWizard) getWizard()).getPage();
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
	    // Relabelled only after super has created the buttons. The id remains FINISH_ID, so
	    // pressing OK still runs the wizard's finish handling.
	    this.getButton(IDialogConstants.FINISH_ID).setText(IDialogConstants.OK_LABEL);
	}
}
