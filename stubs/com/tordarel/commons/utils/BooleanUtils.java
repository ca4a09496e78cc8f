// Stand-in for the maker's commons BooleanUtils: parses "true"/"false" (any case); a missing or empty value gives the default.
package com.tordarel.commons.utils;

public class BooleanUtils {

	public static boolean parseBoolean(String s) {
		return parseBoolean(s, false);
	}

	public static boolean parseBoolean(String s, boolean defaultValue) {
		return s == null || s.trim().length() == 0 ? defaultValue : Boolean.parseBoolean(s.trim());
	}
}
