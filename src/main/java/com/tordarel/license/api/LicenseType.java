package com.tordarel.license.api;

/**
 * Kind of a license. Declaration order is the rank LicenseManager compares: the highest wins.
 */
public enum LicenseType {
	/**
	 * Add new types in rank order; reordering changes which license wins.
	 */
	COMMUNITY("Community"), EVALUATION("Evaluation"), COMMERCIAL("Commercial");

	private final String description;

	private LicenseType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
