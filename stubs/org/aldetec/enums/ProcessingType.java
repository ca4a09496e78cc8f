// Stand-in for the engine's ProcessingType: how a port:$0.field URL hands over its data.
package org.aldetec.enums;

public enum ProcessingType {
	DISCRETE, STREAM, SOURCE;

	public static ProcessingType fromString(String s, ProcessingType defaultValue) {
		for (ProcessingType t : values()) {
			if (t.name().equalsIgnoreCase(s)) return t;
		}
		return defaultValue;
	}

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
