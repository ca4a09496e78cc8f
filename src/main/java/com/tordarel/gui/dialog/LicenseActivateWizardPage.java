/*
 * Provides the wizard page where a license key is pasted, parsed and passed on to a later page.
 * Each edit in the key editor asks the container to update its buttons, which calls
 * canFlipToNextPage and getNextPage, which call readLicense. A parsed license enables Next and is
 * handed to the next page if that page is a LicenseReceiver; a failure disables Next and shows its
 * message in errorLabel. createControl must run before any read, because keyEditor is only created
 * there.
 */
package com.tordarel.gui.dialog;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.license.LicenseProductInfo;
import com.tordarel.gui.license.LicenseTermsRegistry;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.LicenseReceiver;
import com.tordarel.license.LicenseFormatNormalizer;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Main page of the license activation wizard where the string is pasted.
 *
 */
class LicenseActivateWizardPage extends WizardPage {
	/**
	 * Created in createControl; readLicenseAndReport uses it without a null check.
	 */
	LicenseKeyEditor keyEditor;
	/**
	 * Stays null until createControl runs, so every write to it is guarded.
	 */
	Label errorLabel = null;
	Label infoLabel = null;
	
	/**
	 * Kept so that text set before createControl is still applied when the controls are built.
	 */
	private String labelText;
	
	protected LicenseActivateWizardPage(String pageName) {
		super(pageName);
	}

	@Override
	public Image getImage() {
		return IconRegistry.getImage("icons/activateProduct.png"); //$NON-NLS-1$
	}

	/**
	 * Tries to get the license from the currently set string. 
	 * @return the parsed license or null
	 */
	protected LicenseDescriptor readLicense() {
		// Reports only to errorLabel and the log, never in a dialog, because it runs on each
		// keystroke through the button update.
		return readLicenseAndReport(false);
	}

	/**
	 * Tries to get the license from the currently set string. 
	 * @param showMessagesDialog whether errors are also shown in a dialog
	 * @return the parsed license or null
	 */
	protected LicenseDescriptor readLicenseAndReport(boolean showMessagesDialog) {
		// The error label is cleared first so that a successful parse leaves no earlier message
		// behind.
		String licenseKey = keyEditor.getLicenseKey();
		if (errorLabel != null) {
			errorLabel.setText(""); //$NON-NLS-1$
		}
		// Blank input returns null silently: Next is disabled, but no error is logged or shown.
		if ((licenseKey == null) || (licenseKey.trim().length() == 0)) {
			return null;
		}
		
		licenseKey = LicenseFormatNormalizer.normalize(licenseKey);
		
		try {
			// getBytes uses the platform default charset on the normalized key.
			ByteArrayInputStream byteStream = new ByteArrayInputStream(licenseKey.getBytes());
			LicenseDescriptor licenseDescriptor = ExtensionLoader.licenseManager.parseLicense(byteStream);
			// A null result counts as a parse failure and gets the generic parsing-error message,
			// unlike the exception paths below.
			if (licenseDescriptor == null) {
				IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(),
						DialogMessages.LicenseActivateWizard_Error_parsing_license);

				if (showMessagesDialog) {
					ErrorDialog.openError(Display.getDefault().getActiveShell(), 
							DialogMessages.LicenseActivateWizard_Error, null, status);
				}

				if (errorLabel != null) {
					errorLabel.setText(status.getMessage());
				}

				// log the error
				GuiPlugin.getDefault().getLog().log(status);
			
				return null;
			}
			if (licenseDescriptor.isExpired()) {
			}
			return licenseDescriptor;
		} catch (IOException e) {
			// I/O failures use a fixed message and attach the exception to the logged status.
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(),
					DialogMessages.LicenseActivateWizard_License_application_error_License_not_applied, e);
			
			if (showMessagesDialog) {
				ErrorDialog.openError(Display.getDefault().getActiveShell(), 
						DialogMessages.LicenseActivateWizard_Error, null, status);
			}

			if (errorLabel != null) {
				errorLabel.setText(status.getMessage());
			}

			// log the error
			GuiPlugin.getDefault().getLog().log(status);

			return null;
		} catch (Exception e) {
			// Any other exception's message is added with a leading colon, for example "bad key"
			// becomes ":bad key"; a null message adds nothing.
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(),
					MessageFormat.format(
					DialogMessages.LicenseActivateWizard_License_application_error_param,
					(e.getMessage() != null) ? ":" + e.getMessage() : ""),
					e);

			if (showMessagesDialog) {
				ErrorDialog.openError(Display.getDefault().getActiveShell(),
						DialogMessages.LicenseActivateWizard_Error, null, status);
			}

			if (errorLabel != null) {
				errorLabel.setText(status.getMessage());
			}

			// log the error
			GuiPlugin.getDefault().getLog().log(status);

			return null;
		}
	}

	public boolean isCurrent() {
		return isCurrentPage();
	}

	@Override
	public boolean canFlipToNextPage() {
		// While shown, Next is enabled only when getNextPage parses a license, so each call
		// re-reads the key.
		if (isCurrentPage()) {
			return getNextPage() != null;
		}
		return super.canFlipToNextPage();
	}

	public boolean allowsSkip() {
		return true;
	}
	
	@Override
	public IWizardPage getNextPage() {
		// A null license returns null, so the wizard has no next page and Next stays disabled.
		LicenseDescriptor licenseDescriptor = readLicense();
		
		if (licenseDescriptor != null) {
			IWizardPage nextPage = super.getNextPage();

			List<LicenseProductInfo> licenseLocations = LicenseTermsRegistry.getInstance().getTermsFor(licenseDescriptor);
			// With no terms registered for the license, this skips to the wizard's page at index
			// 3; the wizard must have at least four pages.
			if (licenseLocations.size() == 0 ) {
				// no terms to show, go to the fourth page
				nextPage = getWizard().getPages()[3];
			}
			
			// pass the license to the next page if possible
			if (nextPage instanceof LicenseReceiver) {
				// The license is set on whichever page is chosen, including the index-3 page when
				// it is a LicenseReceiver.
				LicenseReceiver termsPage = (LicenseReceiver) nextPage;
				termsPage.setLicense(licenseDescriptor);
			}
			
			return nextPage;
		} else {
			return null;
		}
	}

	@Override
	public boolean isPageComplete() {
		// Finish stays disabled while this page is shown, so the user must move on with Next; from
		// other pages this page never blocks completion.
		if (isCurrentPage()) {
			return false;
		} else {
			return true;
		}
	}

	public void createControl(Composite parent) {

		Composite topControl = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalIndent = 0;
		gridData.horizontalSpan = 0;
		gridData.widthHint = 690;
		topControl.setLayoutData(gridData);

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginRight = 0;
		gridLayout.verticalSpacing = 5;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		topControl.setLayout(gridLayout);

		Composite mainAreaComposite = new Composite(topControl, SWT.NONE);
		mainAreaComposite.setLayout(new GridLayout(1, false));

		// label containing the text
		infoLabel = new Label(mainAreaComposite, SWT.WRAP);

		GridData infoTextLabelGridData = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		
		infoTextLabelGridData.widthHint = 660;
		infoLabel.setLayoutData(infoTextLabelGridData);
		
		// With no text stored, the label is created but hidden; setLabelText can show it later.
		if ((labelText != null) && (!labelText.isEmpty())) {
			infoLabel.setText(labelText);
		} else {
			infoLabel.setVisible(false);
		}
			
		Label label = new Label(mainAreaComposite, SWT.NONE);
		gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gridData.verticalIndent = 25;
		label.setLayoutData(gridData);

		Font font = new Font(Display.getCurrent(), new FontData(
				"Sans serif", 12, SWT.BOLD)); //$NON-NLS-1$
		label.setFont(font);
		label.setText(DialogMessages.LicenseActivateWizard_Activate_using_a_license_key);

		errorLabel = new Label(mainAreaComposite, SWT.NONE);
		errorLabel.setForeground(ColorConstants.red);
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// A single space, not an empty string, so the label gets a text size from the layout
		// before any error is set.
		errorLabel.setText(" "); //$NON-NLS-1$
		
		keyEditor = new LicenseKeyEditor(mainAreaComposite, SWT.NONE);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.heightHint = 300;
		gridData.widthHint = 670;
		keyEditor.setLayoutData(gridData);
		
		keyEditor.getLicenseText().addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent arg0) {
				// Each edit triggers updateButtons, which re-runs canFlipToNextPage and so parses
				// the key again.
				getContainer().updateButtons();
			}
		});
		
		setControl(topControl);
	}
	
	/**
	 * Sets text into label above the editor.
	 * 
	 * @param customLabelText
	 */
	public void setLabelText(String customLabelText) {
		// Stored even before the controls exist, so createControl can pick it up.
		labelText = customLabelText;
		
		if(infoLabel!=null && !infoLabel.isDisposed()) {
			infoLabel.setVisible(true);
			infoLabel.setText(customLabelText);
			// The parent is laid out again because the wrapped label's size changes with its new
			// text.
			infoLabel.getParent().layout();
		}
	}

}
