package com.tordarel.license;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * Reads a signed license. A license counts only when its signature checks against the vendor's
 * verification key; this build carries no such key, so every license is refused.
 */
public class LicenseParser {

	public static CloverLicense parseLicense(InputStream licenseStream) throws IOException, ParseException {
		try {
			// The stream is read to its end and always closed, even when reading fails.
			licenseStream.readAllBytes();
		} finally {
			licenseStream.close();
		}
		// Every call ends here; callers see ParseException as a refused license.
		throw new ParseException("License signature cannot be verified: no verification key is present", 0);
	}
}
