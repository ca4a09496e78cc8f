/*
 * Receives a license descriptor; LicenseApplyWizardPage implements it.
 */
package com.tordarel.gui.wizard;

import com.tordarel.license.descriptor.LicenseDescriptor;

public interface LicenseReceiver {
	void setLicense(LicenseDescriptor license);
}
