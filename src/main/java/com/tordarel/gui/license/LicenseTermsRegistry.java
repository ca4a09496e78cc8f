/*
 * Holds a lazily created singleton list of product license terms, looked up by product id and
 * license type.
 */
package com.tordarel.gui.license;

import com.tordarel.license.CloverProduct;
import com.tordarel.license.api.LicenseType;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.util.ArrayList;
import java.util.List;

public class LicenseTermsRegistry extends ArrayList<LicenseProductInfo> {

	private static final long serialVersionUID = 8061371047761641829L;
	
	private static LicenseTermsRegistry instance = null;
	
	private LicenseTermsRegistry() {
		
	}
	
	public static LicenseTermsRegistry getInstance() {
		if (instance == null)
			instance = new LicenseTermsRegistry();
		return instance;
	}
	
	public LicenseProductInfo findTerms(String productId, LicenseType licenseType) {
		for (LicenseProductInfo terms: this) {
			// An entry with a null license type matches any type. Types are compared by identity,
			// and the first match in list order wins.
			if (terms.productId.equals(productId) && (licenseType == terms.licenseType || terms.licenseType == null))
				return terms;
		}
		return null;
	}
	
	/**
	 * Looks up terms once for each product of the descriptor, using the descriptor's license type.
	 * Products with no matching terms are skipped, so the result may be empty.
	 */
	public List<LicenseProductInfo> getTermsFor(LicenseDescriptor licenseDescriptor) {
		List<LicenseProductInfo> result = new ArrayList<LicenseProductInfo>();
		List<CloverProduct> products = licenseDescriptor.getProducts();
		for (CloverProduct cloverProduct: products) {
			LicenseProductInfo terms = findTerms(cloverProduct.getProductId(), licenseDescriptor.getLicenseType());
			if (terms != null)
				result.add(terms);
		}
		return result;
	}
}
