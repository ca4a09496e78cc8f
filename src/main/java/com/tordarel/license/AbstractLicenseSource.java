package com.tordarel.license;

import java.util.List;

/**
 * Abstract license source extends {@link LicenseSource} by a method for
 * obtaining all {@link CloverLicense}s stored on the source.
 * 
 * 
 */
public abstract class AbstractLicenseSource implements LicenseSource {

	/**
	 * @return Returns all licenses stored on this source.
	 */
	public abstract List<CloverLicense> getAllCloverLicenses();

}
