// Stand-in for the maker's commons Compare: null-safe equality.
package com.tordarel.commons;

public class Compare {

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
