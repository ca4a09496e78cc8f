/*
 * Holds licenses read from a stream and answers lookups over them. The public constructor parses
 * one license into the shared list, and the protected one lets subclasses start with an empty list
 * and fill it themselves. Lookups skip expired licenses. A product's license type is the greatest
 * type, by compareTo, among valid compatible licenses. A product counts as expired exactly when no
 * such type exists.
 */
package com.tordarel.license.source;

import com.tordarel.license.AbstractLicenseSource;
import com.tordarel.license.CloverLicense;
import com.tordarel.license.CloverProduct;
import com.tordarel.license.LicenseParser;
import com.tordarel.license.api.LicenseType;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * License source holding the license read from one stream (e.g. a license plug-in's license.dat).
 */
public class SingleLicenseSource extends AbstractLicenseSource {

	/**
	 * Subclasses may add to this list. getAllCloverLicenses returns this same list, so changes
	 * made by its callers reach the source.
	 */
	protected final List<CloverLicense> licenses = new ArrayList<CloverLicense>();
	private final String description;

	public SingleLicenseSource(InputStream licenseStream, String description) throws IOException, ParseException {
		this(description);
		// If parsing throws, the exception leaves the constructor and no source is created.
		licenses.add(LicenseParser.parseLicense(licenseStream));
	}

	protected SingleLicenseSource(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public List<CloverLicense> getAllCloverLicenses() {
		return licenses;
	}

	public List<LicenseDescriptor> getAllLicenses() {
		List<LicenseDescriptor> ret = new ArrayList<LicenseDescriptor>();
		for (CloverLicense license : licenses) {
			ret.add(license.createLicenseDescriptor());
		}
		return ret;
	}

	public String[] getLicensedValue(CloverProduct product, String key) {
		List<String> ret = new ArrayList<String>();
		for (CloverLicense license : licenses) {
			// An expired license gives no value, and a null value from a valid license is skipped
			// too.
			String value = license.isExpired() ? null : license.getLicensedValue(product, key);
			if (value != null) ret.add(value);
		}
		// Returns null rather than an empty array when no license gives a value.
		return ret.isEmpty() ? null : ret.toArray(new String[ret.size()]);
	}

	public boolean removeLicense(String licenseNo) {
		return false;
	}

	public boolean isExpired(CloverProduct product) {
		return getLicenseType(product) == null;
	}

	public LicenseType getLicenseType(CloverProduct product) {
		LicenseType ret = null;
		for (CloverLicense license : licenses) {
			// Two valid compatible licenses with types A < B leave B as the result. An expired
			// license of a higher type is ignored.
			if (!license.isExpired() && license.isCompatibleWithProduct(product) && license.getLicenseType() != null
					&& (ret == null || ret.compareTo(license.getLicenseType()) < 0)) {
				ret = license.getLicenseType();
			}
		}
		return ret;
	}
}
