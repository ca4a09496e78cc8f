// Stand-in for the engine's BinaryFormat: the "binary:" formats of numeric fields, with their fixed sizes.
package org.aldetec.metadata;

public enum BinaryFormat {
	BIG_ENDIAN(null), LITTLE_ENDIAN(null), PACKED_DECIMAL(null), DOUBLE_BIG_ENDIAN(8), DOUBLE_LITTLE_ENDIAN(8),
	FLOAT_BIG_ENDIAN(4), FLOAT_LITTLE_ENDIAN(4);

	public final Integer size;

	BinaryFormat(Integer size) {
		this.size = size;
	}

	public String getFormatString() {
		return DataFieldFormatType.BINARY.prependFormatPrefix(name());
	}

	public static boolean isBinaryFormat(String formatStr) {
		return formatStr != null && DataFieldFormatType.getFormatType(formatStr) == DataFieldFormatType.BINARY;
	}

	/** @throws IllegalArgumentException for an unknown binary format */
	public static BinaryFormat fromFormatStr(String formatStr) {
		return valueOf(DataFieldFormatType.getFormat(formatStr).toUpperCase());
	}
}
