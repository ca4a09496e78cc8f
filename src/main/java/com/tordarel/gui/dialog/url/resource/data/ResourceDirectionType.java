/*
 * Mirrors ResourceDirection with the same input and output ids. Lookup by id ignores case and
 * falls back to the supplied default, which is null for fromId.
 */
package com.tordarel.gui.dialog.url.resource.data;

public enum ResourceDirectionType {
	INPUT("input"),
	OUTPUT("output");
	
	private String value;
	
	public static ResourceDirectionType[] getAll() {
		return values().clone(); // without cloning it returns internal array
	}
	
	ResourceDirectionType(String id) {
		this.value = id;
	}
	
	public static ResourceDirectionType fromId(String id) {
		return fromName(id, null);
	}

	/**
	 * @param id
	 * @param defaultValue may be null
	 * @return
	 */
	public static ResourceDirectionType fromName(String id, ResourceDirectionType defaultValue) {
		if (id == null) {
			return defaultValue;
		}
		ResourceDirectionType[] values = ResourceDirectionType.getAll();
		for (ResourceDirectionType item : values) {
			if (id.equalsIgnoreCase(item.value)) {
				return item;
			}
		}
		return defaultValue;
	}
	
	/**
	 * Returns the lowercase id; "OUTPUT" passed to fromName still matches because the comparison
	 * ignores case.
	 */
	public String toString() {
		return value;
	}

}
