package com.tordarel.license;

/**
 * Keys for license properties. The fields are not final, so they can be reassigned at runtime.
 */
public class CloverLicenseConstants {

	/** key for license property */
	public static String LICENSE_NUMBER = "license.number";
	/** key for license property */
	public static String COMPANY = "company";
	/** key for license property */
	public static String PERSON = "person";
	/** key for license property */
	public static String VERSION_SUFIX = "version";
	
}
