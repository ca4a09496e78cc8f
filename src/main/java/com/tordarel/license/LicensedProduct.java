package com.tordarel.license;

import java.util.Map;

/**
 * One product of a {@link CloverLicense} with the features the license grants it.
 */
public class LicensedProduct {

	private final CloverProduct product;
	private final Map<String, String> features;

	public LicensedProduct(CloverProduct product, Map<String, String> features) {
		this.product = product;
		// The map is kept as given, not copied.
		this.features = features;
	}

	public CloverProduct getProduct() {
		return product;
	}

	/**
	 * Null for a feature the license does not grant.
	 */
	public String getFeature(String key) {
		return features.get(key);
	}
}
