/*
 * Runs the license activation wizard over four pages: activation type, license key entry, license
 * terms, and a fallback page for when no terms are available. The static openActivationWizard
 * overloads fill missing arguments with null, store an optional LicenseCheckInfo on the wizard and
 * open it in a LicenseWizardDialog. Finishing applies the license through the terms page or the
 * no-terms page. When a check info is set, it then tests the stored license with checkLicense and
 * asks the user before accepting a license that falls short. The optional LicenseManagerHost is
 * handed to the activation page and attached to the wizard in the constructor.
 */
package com.tordarel.gui.dialog;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.license.LicenseCheckEvaluationType;
import com.tordarel.gui.license.LicenseCheckInfo;
import com.tordarel.gui.license.LicenseManagerHost;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.LicenseTermsWizardPage;
import com.tordarel.gui.wizard.NoTermsWizardPage;
import com.tordarel.license.CloverProduct;
import com.tordarel.license.LicenseManager;

import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

public class LicenseDialog2 extends Wizard {

	public static final int WIZARD_WIDTH = 660;
	
	LicenseActivationPage activationPage = new LicenseActivationPage(DialogMessages.LicenseActivateWizard_Activation_type, this);
	LicenseActivateWizardPage licenseKeyPage = new LicenseActivateWizardPage(DialogMessages.LicenseActivateWizard_License_key_activation);
	LicenseTermsWizardPage termsPage = new LicenseTermsWizardPage(DialogMessages.LicenseActivateWizard_License_Terms);
	NoTermsWizardPage noTermsPage = new NoTermsWizardPage(DialogMessages.LicenseActivateWizard_No_license_Terms_Available);
	/**
	 * Null means any applied license is accepted; it is set by openActivationWizard before the
	 * dialog opens.
	 */
	LicenseCheckInfo checkInfo = null;

	public Image activatedProductIcon = IconRegistry.getImage("icons/activateProduct.png");
	public Image expiredProductIcon = IconRegistry.getImage("icons/expiredProduct.png");
	public Image activeProductIcon = IconRegistry.getImage("icons/activatedProduct.png");

	public String supportSiteUrl = "www.vendor.example";
	public String supportEmail = "support@vendor.example";
	public String versionInfo = ProductCustomization.getDesignerProductName();
	public String purchaseUrl = "http://www.vendor.example/purchase?license=";
	public String prolongTrialUrl = "http://www.vendor.example/user/prolong-trial?license=";
	public String registerUrl = "www.vendor.example/user/register";
	public String evalSupportEmail = "eval-support@vendor.example";
	public String withoutActivationText = DialogMessages.LicenseActivateWizard_Without_activation_you;

	
	public LicenseDialog2() {
		this(null, null, null);
	}
	
	/**
	 * Each argument may be null; the activation page receives the info text, footer and
	 * customizer, and a non-null customizer gets a reference back to this wizard.
	 */
	public LicenseDialog2(String infoLabelText, String customFooterText, LicenseManagerHost customizer) {
		setHelpAvailable(false);
		activationPage.setCustomInfoText(infoLabelText);
		activationPage.setFooterText(customFooterText);
		activationPage.setCustomizer(customizer);
		if (customizer != null) {
			customizer.attachDialog(this);
		}
	}

	@Override
	public void addPages() {
		super.addPages();
		addPage(activationPage);
		addPage(licenseKeyPage);
		addPage(termsPage);
		addPage(noTermsPage);
	}

	@Override
	public boolean canFinish() {
		return super.canFinish();
	}

	// this method returns true if a license is valid with respect to the specified checkInfo
	// in any other case, it returns false
	public boolean checkLicense() {
		// Without check info every license passes.
		if (checkInfo != null) {
			// The product is built from the check info's product id and version, with a null first
			// argument.
			CloverProduct product = new CloverProduct(null, checkInfo.getProductId(), checkInfo.getMajorVersion(), checkInfo.getMinorVersion());
			if (checkInfo.getEvalType() == LicenseCheckEvaluationType.FEATURE_LICENSED) {
				return LicenseManager.getInstance().isLicensed(product, checkInfo.getFeatureId());
			}
			if (checkInfo.getEvalType() == LicenseCheckEvaluationType.VALUE_EQUALS) {
				Object value = LicenseManager.getInstance().getLicensedValue(product, checkInfo.getFeatureId());
				// Passes when both are the same reference, which includes both being null, or when
				// equals agrees.
				if (value == checkInfo.getRequiredValue() || (value != null && value.equals(checkInfo.getRequiredValue())))
					return true;
			}
			if (checkInfo.getEvalType() == LicenseCheckEvaluationType.VALUE_LARGEROREQUALS) {
				// Compares the licensed maximum as an int: a required 5 passes against a licensed
				// 8 and fails against a licensed 3; a required value that is not a Number always
				// fails.
				int value = LicenseManager.getInstance().getLicensedValueIntMax(product, checkInfo.getFeatureId());
				if (checkInfo.getRequiredValue() instanceof Number) {
					if (value >= ((Number)checkInfo.getRequiredValue()).intValue())
						return true;
				}
			}
			// Reached when the evaluation type is none of the three handled ones or its test
			// failed.
			return false;
		}
		return true;
	}

	@Override
	public boolean performFinish() {

		// Finishing from the first two pages is refused; a license is applied only from the terms
		// page or the no-terms page.
		if (activationPage.isActivePage() || licenseKeyPage.isCurrent()) {
			return false;
		} else if (termsPage.isShowingPage()) {
			// A failed apply falls through to return false, which keeps the wizard open.
			boolean applyTermsResult = termsPage.applyLicense();
			if (applyTermsResult) {
				if (checkInfo != null) { // there are specific requirements on feature available
					boolean result = checkLicense();
					if (result) { // the license contains required checkInfo
						return true;
					} else { // the license does not contains required checkInfo
						// Answering Yes accepts the license anyway and closes the wizard;
						// answering No keeps it open.
						return MessageDialog.openQuestion(Display.getDefault().getActiveShell(), DialogMessages.LicenseActivateWizard_License, DialogMessages.LicenseActivateWizard_Provided_license_does_not_contain);
					}
				} else { // there are no specific requirements on feature available
					return true;
				}
			}
		} else if (noTermsPage.applyLicense()) {
			// Reached once applyLicense on the no-terms page has succeeded; the checks mirror the
			// terms branch.
			if (checkInfo != null) { // there are specific requirements on feature available
				boolean result = checkLicense();
				if (result) { // the license contains required checkInfo
					return true;
				} else { // the license does not contains required checkInfo
					return MessageDialog.openQuestion(Display.getDefault().getActiveShell(), DialogMessages.LicenseActivateWizard_License, DialogMessages.LicenseActivateWizard_Provided_license_does_not_contain);
				}
			} else { // there are no specific requirements on feature available
				return true;
			}
		}
		return false;
	}



	public static void openActivationWizard(Shell parent, Image image, String labelText, String footerText, LicenseManagerHost customizer, LicenseCheckInfo checkInfo) {
		LicenseDialog2 wizard = new LicenseDialog2(labelText, footerText, customizer);
		// Assigned before the dialog opens so that performFinish and checkLicense see it.
		wizard.checkInfo = checkInfo;
		LicenseWizardDialog activationDialog = new LicenseWizardDialog(parent, wizard, image);
		activationDialog.open();
	}

	public static void openActivationWizard(Shell parent, Image image, String labelText, String footerText, LicenseManagerHost customizer) {
		openActivationWizard(parent, image, labelText, footerText, customizer, null);
	}

	public static void openActivationWizard(Shell parent, Image image) {
		openActivationWizard(parent, image, null, null, null);
	}

	public static void openActivationWizard(Shell parent) {
		openActivationWizard(parent, null);
	}

	/* Opens the url web page in a web browser */
	public static void openInBrowser(URL url) {
		IWorkbench workbench = PlatformUI.getWorkbench();
    	
		// A failure to open the browser is logged to the plugin log and not rethrown, so the
		// caller gets no signal.
		try {
			IWebBrowser browser = workbench.getBrowserSupport().createBrowser(128,
					"licenseActivationWizard", null, ""); //$NON-NLS-1$ //$NON-NLS-2$
			
			browser.openURL(url);
		} catch (PartInitException e) {
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), DialogMessages.LicenseActivateWizard_Error_opening_browser, e);
			GuiPlugin.getDefault().getLog().log(status);
		}
	}

}
