// Stand-in for the maker's commons ObjectUtils: null-safe equality.
package com.tordarel.commons.utils;

public class ObjectUtils {

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
