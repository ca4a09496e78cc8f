/*
 * Lists the ways a cell can be mapped, each shown in combos by its readable label.
 */
package com.tordarel.gui.editors.spreadsheet.properties;

public enum MappingMode {
	
	EXPLICIT("Explicit"),
	NAME("By name"),
	ORDER("By order"),
	AUTO("Auto"),
	UNMAPPED("Unmapped");
	
	private String label;

	private MappingMode(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

}
