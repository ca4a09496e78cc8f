/*
 * Lists three ways of extracting a cell's format string, each with a fixed label for display.
 */
package com.tordarel.gui.editors.spreadsheet.viewer;

public enum ExtractMode {
	NONE("Do not extract"),
	EXCEL("Extract as Excel format string"),
	CLOVER("Convert to Clover format string");
	
	/**
	 * Returns a new array of all constants in declaration order.
	 */
	public static ExtractMode[] getValues() {
		return values().clone();
	}
	
	/**
	 * Matches the constant name, not the label; an unknown name throws IllegalArgumentException.
	 */
	public static ExtractMode parse(String name) {
		return Enum.valueOf(ExtractMode.class, name);
	}
	
	private String label;

	ExtractMode(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
	
}
