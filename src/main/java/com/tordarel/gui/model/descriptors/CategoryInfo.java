/*
 * Immutable value holder for one category: a key name, a display name, a description, an icon
 * reference and an ordinal, all fixed at construction and exposed through getters only.
 */
package com.tordarel.gui.model.descriptors;

public class CategoryInfo {
	
	private final String name;
	private final String displayName;
	private final String description;
	private final String icon;
	/**
	 * The ordinal is stored exactly as passed in. Nothing here checks it for range or uniqueness.
	 */
	private final int ordinal;
	
	public CategoryInfo(String name, String displayName, String description, String icon, int ordinal) {
		this.name = name;
		this.displayName = displayName;
		this.description = description;
		this.icon = icon;
		this.ordinal = ordinal;
	}

	public String getDescription() {
		return description;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public int getOrdinal() {
		return ordinal;
	}
	
	

}
