/*
 * Wizard page that lists the products covered by a license and stores that license when
 * applyLicense is called. createControl builds the page. setLicense then records the descriptor
 * and fills the product list, so it must come after createControl, because refreshProductList
 * writes into the composites created there. applyLicense tells the user about success or failure
 * in a dialog and returns whether the license was stored.
 */
package com.tordarel.gui.wizard;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.license.CloverProduct;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Class represents page for applying TordaRel Plugin License.
 * 
 */
public class LicenseApplyWizardPage extends WizardPage implements LicenseReceiver {
	/**
	 * License descriptor to be applied
	 */
	LicenseDescriptor license = null;

	/**
	 * The label shown above the list of products
	 */
	private Label summaryLabel = null;
	
	/**
	 * Composite which includes labels with all product names
	 */
	private Composite productsComposite = null;
	
	/**
	 * The composite that represents the whole page
	 */
	private Composite pageComposite;

	/**
	 * Create license wizard page 
	 */
	public LicenseApplyWizardPage(String pageName) {
		super(pageName);
	}

	/**
	 * Always reports the page as complete, so this page never holds back the wizard's Finish.
	 */
	@Override
    public boolean isPageComplete() {
		return true;
	}

	public void createControl(Composite parent) {
		pageComposite = new Composite(parent, SWT.NONE);
		pageComposite.setLayout(new GridLayout(1, true));
		
		// little bit of space at top
		Composite emptyComposite = new Composite(pageComposite, SWT.TRANSPARENT);
		// A 15 by 15 pixel spacer; the second spacer further down is 25 pixels high.
		emptyComposite.setLayoutData(new GridData(15, 15));
		
		this.summaryLabel = new Label(pageComposite, SWT.NONE);
		
		this.productsComposite = new Composite(pageComposite, SWT.NONE);
		productsComposite.setLayout(new GridLayout(1, false));
		// Product labels are indented 10 pixels relative to the summary label.
		GridData gd = new GridData();
		gd.horizontalIndent = 10;
		productsComposite.setLayoutData(gd);
		
		// little vertical space and nice page bottom message
		emptyComposite = new Composite(pageComposite, SWT.TRANSPARENT);
		emptyComposite.setLayoutData(new GridData(15, 25));

		Label label = new Label(pageComposite, SWT.NONE);
		label.setText("Please click 'Finish' to apply the license.");
		
		setControl(pageComposite);
	}
	

	/**
	 * Refresh produt list and summary label
	 */
	public void refreshProductList() {
		// Labels from a previous license are disposed before new ones are added. When the license
		// has no products, the summary label keeps whatever text it had before.
		Control[] controls = this.productsComposite.getChildren();
		for (Control control : controls) {
			control.dispose();
		}
		List<CloverProduct> products = license.getProducts();
		if (products.size() > 0) {
			summaryLabel.setText("You are adding a license for:");
			for (CloverProduct cloverProduct : products) {
				Label label = new Label(productsComposite, SWT.NONE);
				// Each product gets its own label, prefixed with a bullet character.
				label.setText("\u25cf " + cloverProduct.getProductInfo());
			}
		}
		
		// ensure that the list is drawn properly
		productsComposite.layout();
		// Both composites are laid out again because labels were added or removed after the page
		// was built.
		pageComposite.layout();
	}

	public boolean applyLicense() {
		try {
			ExtensionLoader.licenseManager.storeLicense(license, true);
			MessageDialog.openInformation(getShell(),
						WizardMessages.LicenseTermsWizardPage_license_changed,
						WizardMessages.LicenseTermsWizardPage_license_has_been_aaplied);
			return true;
        } catch (IOException e) {
            IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(),
                    WizardMessages.LicenseTermsWizardPage_license_has_not_been_applied,e);

            ErrorDialog.openError(
                    Display.getDefault().getActiveShell(),
                    WizardMessages.LicenseTermsWizardPage_error, null, status);
            // Besides the dialog, each failure is written to the plugin log. Returning false tells
            // the caller the license was not stored.
            GuiPlugin.getDefault().getLog().log(status);
            return false;
		} catch (Exception e) {
            IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(),
                    WizardMessages.LicenseTermsWizardPage_license_application_error
                            + (e.getMessage() != null ? ":" + e.getMessage() : ""), //$NON-NLS-1$
                    e);

            ErrorDialog.openError(
                    Display.getDefault().getActiveShell(),
                    WizardMessages.LicenseTermsWizardPage_error, null, status);
            GuiPlugin.getDefault().getLog().log(status);
            return false;
        }
	}

	/**
	 * Setting a license rebuilds the product list at once.
	 */
	public void setLicense(LicenseDescriptor licenseDescriptor) {
		this.license = licenseDescriptor;
		// refresh product list
		refreshProductList();
	}

}
