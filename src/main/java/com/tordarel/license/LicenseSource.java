package com.tordarel.license;

import com.tordarel.license.api.LicenseType;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.util.List;

/**
 * A place licenses are read from (a directory, a single license file, ...).
 */
public interface LicenseSource {

	/**
	 * Text shown to the user saying where the licenses come from.
	 */
	String getDescription();

	/** @return values of the feature <code>key</code> of the product in the valid licenses, or null */
	String[] getLicensedValue(CloverProduct product, String key);

	/**
	 * The licenses this source holds, as descriptors for display.
	 */
	List<LicenseDescriptor> getAllLicenses();

	/** @return true if the license was stored on this source and is removed now */
	boolean removeLicense(String licenseNo);

	/** @return true if no license of this source for the product is still valid */
	boolean isExpired(CloverProduct product);

	/** @return the highest type of the valid licenses of the product, or null */
	LicenseType getLicenseType(CloverProduct product);
}
