/*
 * Plain mutable holder pairing a product's id and name with its license type and a license URL
 * kept as text. Fields are package-private, so code in the same package may read or set them
 * directly as well as through the getters and setters. The no-argument constructor leaves every
 * field null, to be filled in through the setters afterwards.
 */
package com.tordarel.gui.license;

import com.tordarel.license.api.LicenseType;

public class LicenseProductInfo {
	
	String productId;
	String productName;
	LicenseType licenseType;
	String licenseUrl;
	
	public LicenseProductInfo() {
	}
	
	public LicenseProductInfo(String productId, String productName, LicenseType licenseType, String licenseUrl) {
		this.productId = productId;
		this.productName = productName;
		this.licenseType = licenseType;
		this.licenseUrl = licenseUrl;
	}

	public String getProductId() {
    	return productId;
    }
	
	public void setProductId(String productId) {
    	this.productId = productId;
    }
	
	public String getProductName() {
    	return productName;
    }
	
	public void setProductName(String productName) {
    	this.productName = productName;
    }
	
	public LicenseType getLicenseType() {
    	return licenseType;
    }
	
	public void setLicenseType(LicenseType licenseType) {
    	this.licenseType = licenseType;
    }
	
	public String getLicenseUrl() {
    	return licenseUrl;
    }
	
	public void setLicenseUrl(String licenseUrl) {
    	this.licenseUrl = licenseUrl;
    }
}
