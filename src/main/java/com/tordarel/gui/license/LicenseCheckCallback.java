package com.tordarel.gui.license;

/**
 * Feedback for failed license module admission check. Module may specify custom implementation and handle, what happens after invalid license detection.
 *  
 */
public interface LicenseCheckCallback {
	/**
	 * Application specific behavior after a license check failed. 
	 * 
	 * @param checkInfo Failed check description.
	 * @param checkConfig Feedback configuration and other registered application specific metadata.
	 * @return the callback's result 
	 */
	boolean checkFailed(LicenseCheckInfo checkInfo, LicenseCheckConfiguration checkConfig);
}
