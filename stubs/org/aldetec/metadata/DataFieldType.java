// Stand-in for the engine's DataFieldType: the field data types, their names in metadata XML and type codes.
package org.aldetec.metadata;

public enum DataFieldType {
	STRING("string", 'S'), DATE("date", 'D'), DATETIME("datetime", 'T'), NUMBER("number", 'N'), INTEGER("integer", 'i'),
	LONG("long", 'l'), DECIMAL("decimal", 'd'), BYTE("byte", 'B'), CBYTE("cbyte", 'Z'), BOOLEAN("boolean", 'b');

	private final String name;
	private final char code;

	DataFieldType(String name, char code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public char getObsoleteType() {
		return code;
	}

	public boolean isSubtype(DataFieldType other) {
		return this == other;
	}

	public String toString(DataFieldContainerType containerType) {
		if (containerType == DataFieldContainerType.LIST) return "[" + name + "]";
		if (containerType == DataFieldContainerType.MAP) return "map[string," + name + "]";
		return name;
	}

	/** "numeric" is read as number; IllegalArgumentException for an unknown name. */
	public static DataFieldType fromName(String name) {
		if ("numeric".equalsIgnoreCase(name)) return NUMBER;
		for (DataFieldType t : values()) {
			if (t.name.equalsIgnoreCase(name)) return t;
		}
		throw new IllegalArgumentException("Unknown field type: " + name);
	}

	public static DataFieldType fromChar(char code) {
		for (DataFieldType t : values()) {
			if (t.code == code) return t;
		}
		throw new IllegalArgumentException("Unknown field type code: " + code);
	}
}
