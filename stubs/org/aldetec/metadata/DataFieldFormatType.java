// Stand-in for the engine's DataFieldFormatType: the "engine:" prefix of a field's format string.
package org.aldetec.metadata;

public enum DataFieldFormatType {
	JAVA("java"), JODA("joda"), EXCEL("excel"), BINARY("binary");

	private final String prefix;

	DataFieldFormatType(String prefix) {
		this.prefix = prefix;
	}

	public String getFormatPrefix() {
		return prefix;
	}

	public String prependFormatPrefix(String format) {
		return prefix + ":" + format;
	}

	/** The type named by the format's prefix, JAVA when it has none. */
	public static DataFieldFormatType getFormatType(String formatStr) {
		if (formatStr != null) {
			for (DataFieldFormatType t : values()) {
				if (formatStr.regionMatches(true, 0, t.prefix + ":", 0, t.prefix.length() + 1)) return t;
			}
		}
		return JAVA;
	}

	/** The format without its prefix. */
	public static String getFormat(String formatStr) {
		if (formatStr == null) return null;
		DataFieldFormatType t = getFormatType(formatStr);
		return formatStr.regionMatches(true, 0, t.prefix + ":", 0, t.prefix.length() + 1) ? formatStr.substring(t.prefix.length() + 1) : formatStr;
	}
}
