/*
 * Lists the dialog's selection modes, each with a lowercase text id; fromString maps an id back to
 * a mode, ignoring case, and toString returns the id.
 */
package com.tordarel.gui.dialog.url.resource.browser;

/**
 * Enumeration of the URL dialog modes of operation. 
 *
 */
public enum SelectionModeEnum {
	FILE_ONLY("file_only"),
	DIRECTORY_ONLY("directory_only"),
	FILE_OR_DIRECTORY("file_or_directory");
	
	private String value;
	
	private SelectionModeEnum(String id) {
		value = id;
	}
	
	public static SelectionModeEnum fromString(String id) {
		return fromString(id, null);
	}
	
	/**
	 * A null or unmatched id returns defaultValue, so "FILE_ONLY" matches FILE_ONLY while "file"
	 * falls back to the default.
	 */
	public static SelectionModeEnum fromString(String id, SelectionModeEnum defaultValue) {
		if (id == null)
			return defaultValue;
		
		for (SelectionModeEnum item: values()) {
			if (id.equalsIgnoreCase(item.value))
				return item;
		}
		
		return defaultValue;
	}
	
	@Override
	public String toString() {
		return value;
	}
}
