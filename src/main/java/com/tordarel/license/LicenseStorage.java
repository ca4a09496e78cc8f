package com.tordarel.license;

import com.tordarel.license.descriptor.LicenseDescriptor;

import java.io.IOException;
import java.text.ParseException;

/**
 * A license source new licenses can be stored to.
 */
public interface LicenseStorage {

	/** Stores the license and returns it as read back, or null if it was not stored. */
	CloverLicense storeLicense(LicenseDescriptor licenseDescriptor, boolean replace) throws IOException, ParseException;
}
