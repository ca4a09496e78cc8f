/*
 * Contract passed through to the activation wizard: supplies a license area composite and receives
 * the LicenseDialog2 it works with.
 */
package com.tordarel.gui.license;

import com.tordarel.gui.dialog.LicenseDialog2;

import org.eclipse.swt.widgets.Composite;

public interface LicenseManagerHost {
	
	public Composite createLicenseArea(Composite parent);

	public void attachDialog(LicenseDialog2 licenseManagementDialog);
}
