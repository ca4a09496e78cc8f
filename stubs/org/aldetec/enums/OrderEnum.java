// Stand-in for the engine's OrderEnum: sort order of a key field, with its short form in key strings.
package org.aldetec.enums;

public enum OrderEnum {
	ASC("a", "Ascending"), DESC("d", "Descending"), IGNORE("i", "Ignore"), AUTO("r", "Auto");

	private final String shortCut;
	private final String description;

	OrderEnum(String shortCut, String description) {
		this.shortCut = shortCut;
		this.description = description;
	}

	public String getShortCut() {
		return shortCut;
	}

	public String getDescription() {
		return description;
	}
}
