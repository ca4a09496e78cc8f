package com.tordarel.gui.license;

import com.tordarel.license.CloverProduct;
import com.tordarel.license.LicenseManager;

/**
 * Utility functions for license checking. Keeps default admission check reaction. Custom callback may be specified.
 *  
 */
public class LicenseCheck {
	/**
	 * Default configuration wired to the default callback at class load; the default callback is
	 * also used whenever no custom one is given.
	 */
	static private LicenseCheckConfiguration defaultConfiguration;
	
	static private DefaultLicenseCheckCallback defaultCallback;
	
	static {
		defaultConfiguration = new LicenseCheckConfiguration();
		defaultCallback = new DefaultLicenseCheckCallback();
		defaultConfiguration.setCustomCheckCallback(defaultCallback);
	}
	
	/**
	 * Checks if some product feature is allowed by a valid license.
	 *
	 * @param productId ID of the product (Check com.tordarel.license.TordaRelProduct for predefined values)
	 * @param majorVersion major version of the product
	 * @param minorVersion minor version of the product (release level)
	 * @param featureId ID of the feature (Check com.tordarel.license.TordaRelFeatures for predefined values)
	 * @return true if the feature is allowed according to the license, false otherwise
	 */
	public static boolean isLicensed(String productId, int majorVersion, int minorVersion, String featureId){
		return isLicensed(productId, majorVersion, minorVersion, featureId, null);
	}

	/**
	 * Checks if some product feature is allowed by a valid license.
	 *
	 * @param productId ID of the product (Check com.tordarel.license.TordaRelProduct for predefined values)
	 * @param majorVersion major version of the product
	 * @param minorVersion minor version of the product (release level)
	 * @param featureId ID of the feature (Check com.tordarel.license.TordaRelFeatures for predefined values)
	 * @return true if the feature is allowed according to the license, false otherwise
	 */

	public static boolean isLicensed(String productId, int majorVersion, int minorVersion, String featureId, LicenseCheckConfiguration callbackConfiguration){
		return isLicensed(new CloverProduct(null, productId, majorVersion, minorVersion), featureId, callbackConfiguration);
	}
	
	 /**
	  * Checks if some product feature is allowed by a valid license.
	  *
	  * @param product CloverProduct instance (Check com.tordarel.license.CloverProducts predefined constants)
	  * @param featureId ID of the feature (Check com.tordarel.license.TordaRelFeatures for predefined values)
	  * @return true if the feature is allowed according to the license, false otherwise
	  */
	public static boolean isLicensed(CloverProduct product, String featureId) {
		return isLicensed(product, featureId, null);
	}
	
	 /**
	  * Checks if some product feature is allowed by a valid license.
	  *
	  * @param product CloverProduct instance (Check com.tordarel.license.CloverProducts predefined constants)
	  * @param featureId ID of the feature (Check com.tordarel.license.TordaRelFeatures for predefined values)
	  * @return true if the feature is allowed according to the license, false otherwise
	  */
	public static boolean isLicensed(CloverProduct product, String featureId, LicenseCheckConfiguration callbackConfiguration) {
		// On failure the callback runs, and the license is checked again, so a license installed
		// from the dialog makes the check pass.
		boolean result = LicenseManager.getInstance().isLicensed(product, featureId);
		if (!result) {
			LicenseCheckInfo checkInfo = new LicenseCheckInfo();
			checkInfo.setFeatureId(featureId);
			checkInfo.setMajorVersion(product.getProductVersion().getMajor());
			checkInfo.setMinorVersion(product.getProductVersion().getMinor());
			checkInfo.setProductId(product.getProductId());
			checkInfo.setEvalType(LicenseCheckEvaluationType.FEATURE_LICENSED);
			// A configuration without its own callback still goes to the default callback, which
			// still receives that configuration.
			if (callbackConfiguration != null && callbackConfiguration.getCustomCheckCallback() != null)
				callbackConfiguration.getCustomCheckCallback().checkFailed(checkInfo, callbackConfiguration);
			else 
				defaultCallback.checkFailed(checkInfo, callbackConfiguration);
			
			result = LicenseManager.getInstance().isLicensed(product, featureId);
		}
		
		return result;
	}
	
	/**
	 * Checks if some product feature is allowed by a valid license for the given specific value. If not, shows default or custom error message.
	 *
	 * @param productId ID of the product
	 * @param majorVersion major version of the product
	 * @param minorVersion minor version of the product
	 * @param featureId ID of the feature (Check com.tordarel.license.TordaRelFeatures for predefined values)
	 * @param expectedValue required specific value of the option
	 * @return true if the feature is allowed with requested value according to the license, false otherwise
	 */
	public static boolean checkLicensedValue(String productId, int majorVersion, int minorVersion, String featureId, String expectedValue, LicenseCheckConfiguration callbackConfiguration) {
		Object licensedValue = LicenseManager.getInstance().getLicensedValue(new CloverProduct(null, productId, majorVersion, minorVersion), featureId);
		// Matches when both values are null or when the expected value equals the licensed one; a
		// null expected value never matches a non-null license value.
		if ((expectedValue == null && licensedValue == null) || (expectedValue != null && expectedValue.equals(licensedValue))) 
			return true;
		
		LicenseCheckInfo checkInfo = new LicenseCheckInfo();
		checkInfo.setFeatureId(featureId);
		checkInfo.setMajorVersion(majorVersion);
		checkInfo.setMinorVersion(minorVersion);
		checkInfo.setProductId(productId);
		checkInfo.setRequiredValue(expectedValue);
		checkInfo.setEvalType(LicenseCheckEvaluationType.VALUE_EQUALS);
		if (callbackConfiguration != null && callbackConfiguration.getCustomCheckCallback() != null)
			callbackConfiguration.getCustomCheckCallback().checkFailed(checkInfo, callbackConfiguration);
		else 
			defaultCallback.checkFailed(checkInfo, callbackConfiguration);
		
		// Re-read after the callback, which may have changed the installed license.
		licensedValue = LicenseManager.getInstance().getLicensedValue(new CloverProduct(null, productId, majorVersion, minorVersion), featureId);
		if ((expectedValue == null && licensedValue == null) || (expectedValue != null && expectedValue.equals(licensedValue))) 
			return true;
		return false;
	}
	
	/**
	 * Checks if some product feature is allowed by a valid license for the given minimal integer value. If not, shows default or custom error message.
	 *
	 * @param productId ID of the product
	 * @param majorVersion major version of the product
	 * @param minorVersion minor version of the product
	 * @param featureId ID of the feature (Check com.tordarel.license.TordaRelFeatures for predefined values)
	 * @param expectedValue required minimal value of the option
	 * @return true if the feature is allowed with requested value according to the license, false otherwise
	 */
	public static boolean checkLicenseValueIsLargerOrEquals(String productId, int majorVersion, int minorVersion, String featureId, int expectedValue, LicenseCheckConfiguration callbackConfiguration) {
		// Passes when the highest licensed integer value is at least the expected one, for example
		// licensed 4 and expected 3.
		int licensedValue = LicenseManager.getInstance().getLicensedValueIntMax(new CloverProduct(null, productId, majorVersion, minorVersion), featureId);
		if (licensedValue >= expectedValue) 
			return true;
		
		LicenseCheckInfo checkInfo = new LicenseCheckInfo();
		checkInfo.setFeatureId(featureId);
		checkInfo.setMajorVersion(majorVersion);
		checkInfo.setMinorVersion(minorVersion);
		checkInfo.setProductId(productId);
		// The required value is stored boxed because the info holds an Object.
		checkInfo.setRequiredValue(new Integer(expectedValue));
		checkInfo.setEvalType(LicenseCheckEvaluationType.VALUE_LARGEROREQUALS);
		if (callbackConfiguration != null && callbackConfiguration.getCustomCheckCallback() != null)
			callbackConfiguration.getCustomCheckCallback().checkFailed(checkInfo, callbackConfiguration);
		else 
			defaultCallback.checkFailed(checkInfo, callbackConfiguration);
		
		licensedValue = LicenseManager.getInstance().getLicensedValueIntMax(new CloverProduct(null, productId, majorVersion, minorVersion), featureId);
		if (licensedValue >= expectedValue) 
			return true;
		return false;
	}
	
	
	
}
