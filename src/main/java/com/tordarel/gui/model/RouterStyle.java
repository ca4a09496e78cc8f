package com.tordarel.gui.model;

/**
 * Edge routing: automatic (right-angled) or along the bendpoints the user placed. toString gives
 * the value stored in the edge's router property.
 */
public enum RouterStyle {
	MANHATTAN("Manhattan"), MANUAL("Manual");

	private final String value;

	private RouterStyle(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Graphs store this text, so changing it changes what saved edges hold.
		return value;
	}
}
