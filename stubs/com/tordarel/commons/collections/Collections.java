// Stand-in for the maker's commons Collections: the shared empty array.
package com.tordarel.commons.collections;

public class Collections {
	public static final Object[] EMPTY_ARRAY = new Object[0];
}
