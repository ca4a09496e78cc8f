/*
 * Mutable holder of a license's fields with plain getters and setters and no checks or links
 * between the fields. The product list and the property map start empty. Expiry is judged from the
 * expiration date alone, against the current clock.
 */
package com.tordarel.license.descriptor;

import com.tordarel.license.CloverProduct;
import com.tordarel.license.api.LicenseType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain description of a license, as shown to the user and handed to a license storage.
 */
public class LicenseDescriptor {
	private String licenseKey, licenseNo, company, person, note, vendor;
	private Date expirationDate, validFrom, upgradeValidUntil;
	private LicenseType licenseType;
	/**
	 * getProducts returns this list itself, so adding to it changes the descriptor; setProducts
	 * replaces the list and accepts null.
	 */
	private List<CloverProduct> products = new ArrayList<CloverProduct>();
	/**
	 * Written only through setLicenseProperty; a repeated key overwrites the earlier value.
	 */
	private Map<String, String> licenseProperties = new HashMap<String, String>();
	private boolean removable;

	public String getLicenseKey() { return licenseKey; }
	public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
	public String getLicenseNo() { return licenseNo; }
	public void setLicenseNo(String licenseNo) { this.licenseNo = licenseNo; }
	public String getCompany() { return company; }
	public void setCompany(String company) { this.company = company; }
	public String getPerson() { return person; }
	public void setPerson(String person) { this.person = person; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public String getVendor() { return vendor; }
	public void setVendor(String vendor) { this.vendor = vendor; }
	public Date getExpirationDate() { return expirationDate; }
	public void setExpirationDate(Date expirationDate) { this.expirationDate = expirationDate; }
	public Date getValidFrom() { return validFrom; }
	public void setValidFrom(Date validFrom) { this.validFrom = validFrom; }
	public Date getUpgradeValidUntil() { return upgradeValidUntil; }
	public void setUpgradeValidUntil(Date upgradeValidUntil) { this.upgradeValidUntil = upgradeValidUntil; }
	public LicenseType getLicenseType() { return licenseType; }
	public void setLicenseType(LicenseType licenseType) { this.licenseType = licenseType; }
	public List<CloverProduct> getProducts() { return products; }
	public void setProducts(List<CloverProduct> products) { this.products = products; }
	public void setLicenseProperty(String key, String value) { licenseProperties.put(key, value); }
	/** True for a license stored where it can be removed from (a license directory). */
	public boolean isRemovable() { return removable; }
	public void setRemovable(boolean removable) { this.removable = removable; }

	/**
	 * A null expiration date means the license never expires; a date equal to now is not yet
	 * expired, since before is strict.
	 */
	public boolean isExpired() {
		return expirationDate != null && expirationDate.before(new Date());
	}

	public String getFormattedExpirationDate() {
		// Uses the default locale's default date style, and "Never" when there is no date.
		return expirationDate == null ? "Never" : DateFormat.getDateInstance().format(expirationDate);
	}
}
