/*
 * Holds localized license messages; the static block has NLS fill each public static String field
 * from the licenseMessages bundle by matching the field name as key.
 */
package com.tordarel.gui.license;

import org.eclipse.osgi.util.NLS;

public class LicenseMessages extends NLS {
	
	private static final String BUNDLE_NAME = "com.tordarel.gui.license.licenseMessages";
	
	public static String DefaultLicenseCheckCallback_you_do_not_have;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, LicenseMessages.class);
	}
	
	private LicenseMessages() {
	}
	
}
