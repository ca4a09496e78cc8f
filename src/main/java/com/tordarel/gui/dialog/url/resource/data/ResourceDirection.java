/*
 * Names the two directions of a resource, input and output, and maps their lowercase ids back to
 * constants while ignoring case.
 */
package com.tordarel.gui.dialog.url.resource.data;

public enum ResourceDirection {
	INPUT("input"),
	OUTPUT("output");
	
	private String value;
	
	public static ResourceDirection[] getAll() {
		return values().clone(); // without cloning it returns internal array
	}
	
	ResourceDirection(String id) {
		this.value = id;
	}
	
	public static ResourceDirection fromId(String id) {
		return fromName(id, null);
	}

	/**
	 * @param id
	 * @param defaultValue may be null
	 * @return
	 */
	public static ResourceDirection fromName(String id, ResourceDirection defaultValue) {
		if (id == null) {
			return defaultValue;
		}
		ResourceDirection[] values = ResourceDirection.getAll();
		for (ResourceDirection item : values) {
			if (id.equalsIgnoreCase(item.value)) {
				return item;
			}
		}
		return defaultValue;
	}
	
	/**
	 * Gives the id, e.g. "input", rather than the constant name, so fromId(toString()) round-trips
	 * while valueOf(toString()) throws.
	 */
	public String toString() {
		return value;
	}

}
