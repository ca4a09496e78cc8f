package com.tordarel.license;

import com.tordarel.license.api.LicenseType;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents one Clover license stored in {@link LicenseSource}.
 * One clover license can be for one or more products (e.g. Clover Designer, Clover Engine, ...).
 * 
 * 
 *
 */
public class CloverLicense {
	private String licenseKey = null;
	private String company = null;
	private String person = null;
	private String vendor = null;
	private Map<String,String> licenseProperties = new HashMap<String,String>();
	private LicenseType licenseType = null;
	private String licenseNo = null;
	private Date expirationDate = null;
	private String note = null;
	private Date validFrom = null;
	private Date upgradeValidUntil = null;
	
	/**
	 * Stays -1 until set, so a license that never got a timestamp loses every "most recent"
	 * comparison and can never replace another license.
	 */
	private long generationTimestamp = -1;
	
	/**
	 * Package-private so that isReplacementOf can read another license's product count. Order is
	 * insertion order, and the lookups below return the first match by id.
	 */
	List<LicensedProduct> products = new ArrayList<LicensedProduct>();

	/**
	 * @return license generation timestamp.
	 */
	public long getGenerationTimestamp() {
		return generationTimestamp;
	}

	/**
	 * Sets license generation timestamp.
	 * @param generationTimestamp
	 */
	public void setGenerationTimestamp(long generationTimestamp) {
		this.generationTimestamp = generationTimestamp;
	}

	/**
	 * @return list of all licensed products
	 */
	public List<LicensedProduct> getLicensedProducts() {
		// Callers get a read-only view. Products are added only through addProduct.
		return Collections.unmodifiableList(products);
	}

	/**
	 * Adds one licensed product.
	 * @param licensedProduct
	 */
	public void addProduct(LicensedProduct licensedProduct) {
		products.add(licensedProduct);
	}
	
	/**
	 * @param productId
	 * @return the version of the product with given productId, null if not found.
	 */
	public CloverProductVersion getVersion(String productId) {
		// A null id short-circuits here, so findLicensedProduct(String) is never asked to match
		// null.
		if (productId == null) return null;
		LicensedProduct lp = findLicensedProduct(productId);
		if (lp != null) return lp.getProduct().getProductVersion();
		return null;
	}

	/** @return unmodifiable map of all license properties. */
	public Map<String,String> getLicenseProperties() {
		return Collections.unmodifiableMap(licenseProperties);
	}

	/**
	 * @param key
	 * @return value for given license property
	 */
	public String getLicenseProperty(String key) {
		return this.licenseProperties.get(key);
	}

	/**
	 * Adds license property with given key and value.
	 * @param key
	 * @param value
	 */
	public void setLicenseProperty(String key, String value) {
		licenseProperties.put(key,value);
	}

	/**
	 * @param product
	 * @param key
	 * @return value for licensed feature of given product
	 */
	public String getLicensedValue(CloverProduct product, String key) {
		// Version compatibility is checked against the stored product, so a feature is returned
		// only when the requested product's version is compatible with the licensed one.
		LicensedProduct licensedProduct = findLicensedProduct(product);
		if (licensedProduct != null) return licensedProduct.getFeature(key);
		else return null;
	}

	/**
	 * Looks up by id first, then checks versions. A wrong version gives null, the same as a
	 * missing product.
	 */
	private LicensedProduct findLicensedProduct(CloverProduct product) {
		if (product == null) return null;
		LicensedProduct licensedProduct = findLicensedProduct(product.getProductId());
		if (licensedProduct != null) {
			// The requested version is the receiver. With no version on it, or NO_VERSION on
			// either side, the check passes. Otherwise it passes only when the requested
			// major.minor is at most the licensed one, e.g. 3.1 against a licensed 3.2.
			if (product.getProductVersion().isCompatibleWith(licensedProduct.getProduct().getProductVersion())) {
				return licensedProduct;
			} else return null;
		} else return null;
	}

	/**
	 * Returns the first product whose id matches. Later duplicates with the same id are never
	 * seen.
	 */
	private LicensedProduct findLicensedProduct(String productId) {
		if (productId == null) return null;
		for (LicensedProduct licensedProduct : products) {
			if (productId.equals(licensedProduct.getProduct().getProductId())) {
				return licensedProduct;
			}
		}
		return null;
	}

	/**
	 * @return the licensekey
	 */
	public String getLicenseKey() {
		return licenseKey;
	}
	/**
	 * @param licensekey the licensekey to set
	 */
	public void setLicenseKey(String licensekey) {
		this.licenseKey = licensekey;
	}
	/**
	 * @return the company
	 */
	public String getCompany() {
		return company;
	}
	/**
	 * @param company the company to set
	 */
	public void setCompany(String company) {
		this.company = company;
	}
	/**
	 * @return the licenseNo
	 */
	public String getLicenseNo() {
		return licenseNo;
	}
	/**
	 * @param licenseNo the licenseNo to set
	 */
	public void setLicenseNo(String licenseNo) {
		this.licenseNo = licenseNo;
	}
	/**
	 * @return the expirationDate
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}
	/**
	 * @param expirationDate the expirationDate to set
	 */
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
	/**
	 * @return the person
	 */
	public String getPerson() {
		return person;
	}
	/**
	 * @param person the person to set
	 */
	public void setPerson(String person) {
		this.person = person;
	}
	/**
	 * @return the licenseType
	 */
	public LicenseType getLicenseType() {
		return licenseType;
	}
	/**
	 * @param licenseType the licenseType to set
	 */
	public void setLicenseType(LicenseType licenseType) {
		this.licenseType = licenseType;
	}
	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}
	/**
	 * @param note the note to set
	 */
	public void setNote(String note) {
		this.note = note;
	}
	/**
	 * @return the validFrom
	 */
	public Date getValidFrom() {
		return validFrom;
	}
	/**
	 * @param validFrom the validFrom to set
	 */
	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}
	/**
	 * @return the upgradeValidUntil
	 */
	public Date getUpgradeValidUntil() {
		return upgradeValidUntil;
	}
	/**
	 * @param upgradeValidUntil the upgradeValidUntil to set
	 */
	public void setUpgradeValidUntil(Date upgradeValidUntil) {
		this.upgradeValidUntil = upgradeValidUntil;
	}

	/**
	 * @return is this license expired
	 */
	public boolean isExpired() {
		// A license with no expiration date never expires.
		if (this.expirationDate == null) return false;
		// Strictly before the current time, so a license expiring at exactly this instant still
		// counts as valid.
		return this.expirationDate.before(new Date());
	}

	/**
	 * Creates a {@link LicenseDescriptor} object that corresponds with this license.
	 */
	public LicenseDescriptor createLicenseDescriptor() {
		// The descriptor gets cloned products, so changes to it do not reach this license's
		// products. The licensed features are not copied, only the products and the license
		// properties.
		LicenseDescriptor descriptor = new LicenseDescriptor();
		descriptor.setLicenseKey(this.getLicenseKey());
		descriptor.setLicenseNo(this.getLicenseNo());
		descriptor.setCompany(this.getCompany());
		descriptor.setExpirationDate(this.getExpirationDate());
		descriptor.setPerson(this.getPerson());
		descriptor.setNote(this.getNote());
		descriptor.setLicenseType(this.getLicenseType());
		descriptor.setValidFrom(this.getValidFrom());
		descriptor.setUpgradeValidUntil(this.getUpgradeValidUntil());
		descriptor.setVendor(this.getVendor());
		List<CloverProduct> products = new ArrayList<CloverProduct>();
		for (LicensedProduct lp : this.products) {
			// CloverProduct.clone carries major, minor and revision but not the version suffix.
			products.add((CloverProduct)lp.getProduct().clone());
		}
		for (String key : this.licenseProperties.keySet()) {
			descriptor.setLicenseProperty(key, this.licenseProperties.get(key));
		}
		descriptor.setProducts(products);
		return descriptor;
	}

	/**
	 * @param productId
	 * @return if product with given productId is licensed by this license
	 */
	protected boolean isProductLicensed(String productId) {
		if (productId == null) return false;
		for (LicensedProduct licensedProduct : products) {
			if (productId.equals(licensedProduct.getProduct().getProductId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param productId
	 * @return CloverProduct with given productId, null if not found.
	 */
	protected CloverProduct getCloverProduct(String productId) {
		if (productId == null) return null;
		for (LicensedProduct licensedProduct : products) {
			if (productId.equals(licensedProduct.getProduct().getProductId())) {
				return licensedProduct.getProduct();
			}
		}
		return null;
	}
	
	/**
	 * If this license replaces the other one. A typical case - the other license is an evaluation
	 * license. By comparison of generation timestamps, license numbers and licensed products
	 * we decide if this license is a replacement of the argument license. 
	 * @return true if this license replaces the other one
	 */
	public boolean isReplacementOf(CloverLicense other) {
		// Checks run in order, and each early return decides the result. The timestamp and
		// expiration checks come before the license-number match, so an equal number alone never
		// causes a replacement.
		if (other == null) return false;
		if (this == other) return false;
		// if the replacement is younger than original
		if (other.generationTimestamp >= this.generationTimestamp) return false;
		// the other license must have an expiration date
		if (other.getExpirationDate() == null) return false; 
		// if they have same license number return true;
		if (this.getLicenseNo().equals(other.getLicenseNo())) return true;
		// count products of this license with a compatible version in the other license
		int replacedProducts = 0;
		// Counts this license's products whose id also appears in the other license and whose
		// stored version there is compatible with this one's. The other license's version is the
		// receiver of the compatibility check.
		for (LicensedProduct prod : products) {
			CloverProduct cloverProduct = prod.getProduct();
			if (other.isProductLicensed(cloverProduct.getProductId())) {
				CloverProduct otherProduct = other.getCloverProduct(cloverProduct.getProductId());
				if (otherProduct.getProductVersion().isCompatibleWith(cloverProduct.getProductVersion())) {
					replacedProducts++;
				}
			}
		}
		if (other.isExpired()) { // it may substitute only some of expired products
			return replacedProducts > 0;
		} else { // it must substitute all products
			// Besides matching every product here, the count must also equal the other license's
			// product count. Example: this has 2 products, the other has 3, and 2 match; that is
			// not a replacement.
			return replacedProducts == this.products.size() && replacedProducts == other.products.size();
		}
	}

	/**
	 * True when any licensed product has the same id and a version compatible with the given
	 * product. A null product is never compatible.
	 */
	public boolean isCompatibleWithProduct(CloverProduct product) {
		if (product == null) return false;
		for (LicensedProduct licensedProduct : this.getLicensedProducts()) {
			if (product.isCompatible(licensedProduct)) return true;
		}
		return false;
	}

	public String getVendor() {
		return vendor;
	}
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	
}
