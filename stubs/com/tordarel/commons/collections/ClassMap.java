// Stand-in for the maker's commons ClassMap: a map keyed by class whose get falls back to the nearest superclass entry.
package com.tordarel.commons.collections;

import java.util.HashMap;

public class ClassMap<V> extends HashMap<Class<?>, V> {
	private static final long serialVersionUID = 1L;

	@Override
	public V get(Object key) {
		for (Class<?> c = (Class<?>) key; c != null; c = c.getSuperclass()) {
			if (containsKey(c)) return super.get(c);
		}
		return null;
	}
}
