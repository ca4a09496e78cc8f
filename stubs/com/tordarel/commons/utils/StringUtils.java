// Stand-in for the maker's commons StringUtils: the string helpers the plug-in calls.
package com.tordarel.commons.utils;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isTrimedEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String toNullString(Object o) {
		return o == null ? null : o.toString();
	}

	public static String toNotNullString(Object o) {
		return o == null ? "" : o.toString();
	}

	/** The text before the first line break. */
	public static String getFirstLine(String s) {
		return s == null ? null : s.split("\r\n|\r|\n", 2)[0];
	}

	/** Shows control characters as escapes (tab as \\t, others as hex); line breaks too when lineBreaks is set, else kept. */
	public static String showUnprintableChars(String s, boolean lineBreaks) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '\t') sb.append("\\t");
			else if ((c == '\n' || c == '\r') && lineBreaks) sb.append(c == '\n' ? "\\n" : "\\r");
			else if ((c < ' ' && c != '\n' && c != '\r') || c == 0x7f) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}
}
