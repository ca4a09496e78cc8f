// Stand-in for the engine's DataFieldContainerType: a field holds a single value, a list or a map.
package org.aldetec.metadata;

public enum DataFieldContainerType {
	SINGLE("single"), LIST("list"), MAP("map");

	private final String displayName;

	DataFieldContainerType(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public static String[] getDisplayNames() {
		String[] result = new String[values().length];
		for (int i = 0; i < result.length; i++) result[i] = values()[i].displayName;
		return result;
	}

	/** SINGLE for an empty value; IllegalArgumentException for an unknown one. */
	public static DataFieldContainerType fromString(String s) {
		if (s == null || s.isEmpty()) return SINGLE;
		for (DataFieldContainerType t : values()) {
			if (t.displayName.equalsIgnoreCase(s)) return t;
		}
		throw new IllegalArgumentException("Unknown container type: " + s);
	}

	@Override
	public String toString() {
		return displayName;
	}
}
