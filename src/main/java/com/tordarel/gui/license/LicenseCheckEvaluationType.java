package com.tordarel.gui.license;

/**
 * Comparison kind recorded for a failed check; the checks shown here produce FEATURE_LICENSED,
 * VALUE_EQUALS and VALUE_LARGEROREQUALS.
 */
public enum LicenseCheckEvaluationType {
	/**
	 * Check if some product feature is allowed by a valid license.
	 */
	FEATURE_LICENSED,
	/**
	 * Checks if some product feature is allowed by a valid license for its particular value defined by equality comparison.
	 */
	VALUE_EQUALS, 
	
	/**
	 * Checks if some value of the product feature is allowed by a valid license for its particular value defined by substring containment comparison.
	 */
	VALUE_CONTAINS,
	/**
	 * Checks if some numeric value of the product feature is allowed by a valid license for its particular value defined by numeric value larger or equal comparison.
	 */
	VALUE_LARGEROREQUALS,
	/**
	 * Checks if some numeric value of the product feature is allowed by a valid license for its particular value defined by numeric value smaller or equal comparison.
	 */
	VALUE_SMALLEROREQUALS;
}
