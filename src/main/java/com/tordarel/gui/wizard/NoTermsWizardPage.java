package com.tordarel.gui.wizard;

import com.tordarel.gui.dialog.LicenseViewer;
import com.tordarel.license.descriptor.LicenseDescriptor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Last page of the license wizard for a license that comes with no terms to accept: shows the
 * license, and finishing applies it like the terms page does.
 */
public class NoTermsWizardPage extends LicenseTermsWizardPage {

	private Composite area;

	public NoTermsWizardPage(String pageName) {
		super(pageName);
	}

	@Override
	public boolean isPageComplete() {
		// Always complete: there are no terms to accept.
		return true;
	}

	@Override
	public void setLicense(LicenseDescriptor licenseDescriptor) {
		// createControl must have run first, since it creates the area.
		this.license = licenseDescriptor;
		// The previous viewer is disposed first, so a new license replaces the shown one instead
		// of stacking below it.
		for (Control child : area.getChildren()) {
			child.dispose();
		}
		new LicenseViewer(area, SWT.NONE, licenseDescriptor).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Lays out the area and all its children, so the new viewer gets its size.
		area.layout(true, true);
	}

	@Override
	public void createControl(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		main.setLayout(new GridLayout(1, false));
		// The page name is the text shown above the license.
		new Label(main, SWT.WRAP).setText(getName());
		area = new Composite(main, SWT.NONE);
		area.setLayout(new GridLayout(1, false));
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setControl(main);
	}

}
