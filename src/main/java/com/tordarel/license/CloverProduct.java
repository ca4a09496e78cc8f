/*
 * Describes a product by name, id and version, and decides whether a requested product is covered
 * by a licensed one. Ids must be equal, and the requested version must be at or below the licensed
 * one by major and minor, with the shared NO_VERSION instance matching anything. CloverLicense
 * calls isCompatible when it looks up licensed products, and LicenseManager calls it when it
 * filters licenses.
 */
package com.tordarel.license;

/**
 * Class representing Clover product (e.g. Clover Designer, Clover Engine, ...).
 * 
 * 
 */
public class CloverProduct implements Cloneable {

	private String productName = null;
	private String productId = null;
	private CloverProductVersion productVersion = CloverProductVersion.NO_VERSION;
	
	public CloverProduct() {
	}

	/**
	 * A version is set only when both numbers are positive, so (3, 0) or (0, 5) keeps NO_VERSION,
	 * which then matches every licensed version.
	 */
	public CloverProduct(String productName, String productId, int major, int minor) {
		this.productName = productName;
		this.productId = productId;
		if (major > 0 && minor > 0) {
			this.productVersion = new CloverProductVersion(major, minor);
		}
	}

	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public CloverProductVersion getProductVersion() {
		return productVersion;
	}
	public void setProductVersion(CloverProductVersion productVersion) {
		this.productVersion = productVersion;
	}
	
	public String getProductInfo() {
		if (getProductVersion() == CloverProductVersion.NO_VERSION || getProductVersion() == null) return getProductName();
		// A clone of NO_VERSION is a different object, so the identity test above misses it, but
		// its major of Integer.MAX_VALUE still leads here to the bare name; otherwise 3.1 yields
		// "Name v3.1.x".
		if (getProductVersion().getMajor() == Integer.MAX_VALUE) return getProductName();
		return getProductName() + " v" + getProductVersion().getMajor() + "." + getProductVersion().getMinor() + ".x";
	}

	public String toString() {
		return getProductName() + " (" + getProductId() + ") v" + getProductVersion();
	}
	
	public Object clone() {
		CloverProduct ret = new CloverProduct();
		ret.productId = this.productId;
		ret.productName = this.productName;
		ret.productVersion = (CloverProductVersion)(this.productVersion.clone());
		return ret;
	}

	public boolean isCompatible(LicensedProduct licensedProduct) {
		if (this.productId != null) {
			if (licensedProduct.getProduct() != null) {
				if (licensedProduct.getProduct().getProductId() != null) {
					// Example: requesting 3.1 against a licensed 3.2 gives true, while 3.3 against
					// 3.2 gives false.
					return this.productId.equals(licensedProduct.getProduct().getProductId()) && productVersion.isCompatibleWith(licensedProduct.getProduct().getProductVersion());
				}
			}
		}
		return false;
	}

	public boolean isCompatible(CloverProduct cloverProduct) {
		if (this.productId != null && cloverProduct != null) {
			if (cloverProduct.getProductId() != null) {
				return this.productId.equals(cloverProduct.getProductId()) && productVersion.isCompatibleWith(cloverProduct.getProductVersion());
			}
		}
		return false;
	}
}
