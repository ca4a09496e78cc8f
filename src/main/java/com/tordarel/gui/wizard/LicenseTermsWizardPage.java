/*
 * Wizard page that shows license terms in a LicenseTermsComposite and lets the wizard finish only
 * after the user selects the accept button. setLicense passes the descriptor on to the composite,
 * so createControl must have run first. applyLicense stores the held license through the license
 * manager, reports the outcome in a message or error dialog and logs failures to the plugin log.
 */
package com.tordarel.gui.wizard;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * License wizard page.  
 */
public class LicenseTermsWizardPage extends WizardPage implements LicenseReceiver {
	
	/**
	 * License terms page constructor.
	 * @param pageName
	 */
	public LicenseTermsWizardPage(String pageName) {
		super(pageName);
	}

	/**
	 * @see org.eclipse.jface.wizard.WizardPage#isPageComplete()
	 */
	@Override
	public boolean isPageComplete() {
		// Only the visible page is gated on acceptance; while another page is shown this one
		// counts as complete, so it does not block finishing from elsewhere.
		if (isCurrentPage()) {
			if ((panel != null) && (panel.getAcceptButton() != null) && (panel.getAcceptButton().getSelection())) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * @see org.eclipse.jface.wizard.WizardPage#canFlipToNextPage()
	 */
	@Override
	public boolean canFlipToNextPage() {
		// Always false, so Next is never enabled while this page is shown.
		return false;
	}
	
	/**
	 * @return True if this page is the current page.
	 */
	public boolean isShowingPage() {
		return isCurrentPage();
	}
	
	
	/**
	 * Applies (saves) the selected license. 
	 * @return True if the license was successfully applied (saved), false otherwise.
	 */
	public boolean applyLicense() {
		try {
			// The second argument is passed as true; the returned flag chooses which of the two
			// messages is shown, true selecting the message about an older license being replaced.
			boolean boReplace = com.tordarel.gui.plugin.ExtensionLoader.licenseManager.storeLicense(license, true);
			if (!boReplace) {
				MessageDialog.openInformation(getShell(), WizardMessages.LicenseTermsWizardPage_license_changed, WizardMessages.LicenseTermsWizardPage_license_has_been_aaplied);
			} else {
				MessageDialog.openInformation(getShell(), WizardMessages.LicenseTermsWizardPage_license_changed, WizardMessages.LicenseTermsWizardPage_license_applied_older_replaced);
			}
			return true;
		} catch (IOException e) {
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), WizardMessages.LicenseTermsWizardPage_license_has_not_been_applied, e);
			ErrorDialog.openError(Display.getDefault().getActiveShell(), WizardMessages.LicenseTermsWizardPage_error, null, status);
			GuiPlugin.getDefault().getLog().log(status);
			return false;
		} catch (Exception e) {
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), WizardMessages.LicenseTermsWizardPage_license_application_error + ((e.getMessage() != null) ? (":" + e.getMessage()) : ""), e);  //$NON-NLS-1$//$NON-NLS-2$
			ErrorDialog.openError(Display.getDefault().getActiveShell(), WizardMessages.LicenseTermsWizardPage_error, null, status);
			GuiPlugin.getDefault().getLog().log(status);
			return false;
		}
	}
	
	/**
	 * Created by createControl; isPageComplete allows it to be null before then.
	 */
	LicenseTermsComposite panel = null;
	
	/**
	 * Stores license descriptor
	 */
	LicenseDescriptor license = null;
	
	/* (non-Javadoc)
	 * @see com.tordarel.gui.wizard.LicenseReceiver#setLicense(com.tordarel.license.descriptor.LicenseDescriptor)
	 */
	public void setLicense(LicenseDescriptor licenseDescriptor) {
		this.license = licenseDescriptor;
		// panel is null until createControl runs, so calling this earlier throws.
		panel.setLicense(licenseDescriptor);
	}
	
	/**
	 * Creates page controls.
	 * @param parent Parent component for this page.  
	 */
	public void createControl(Composite parent) {
		GridLayout gridLayout = null;
		gridLayout = new GridLayout(1, false);
		// create a composite with standard margins and spacing
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(gridLayout);
		
		panel = new LicenseTermsComposite(mainComposite, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		panel.setLayoutData(layoutData);
		
		// Selecting either button asks the container to refresh its buttons, which re-reads
		// isPageComplete so Finish follows the accept state.
		panel.getAcceptButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
		        getContainer().updateButtons();
				super.widgetSelected(e);
			}
		});
		
		panel.getDoNotAcceptButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
		        getContainer().updateButtons();
				super.widgetSelected(e);
			}
		});
		
		setControl(mainComposite);
	}
	
}
