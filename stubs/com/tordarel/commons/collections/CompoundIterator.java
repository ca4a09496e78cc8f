// Stand-in for the maker's commons CompoundIterator: the given leading values, then the rest of another iterator.
package com.tordarel.commons.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class CompoundIterator implements Iterator<Object> {
	private final Iterator<?> head, tail;

	public CompoundIterator(Object[] first, Iterator<?> rest) {
		head = Arrays.asList(first).iterator();
		tail = rest;
	}

	public CompoundIterator(Object first, Iterator<?> rest) {
		this(new Object[] { first }, rest);
	}

	public boolean hasNext() {
		return head.hasNext() || tail.hasNext();
	}

	public Object next() {
		if (!hasNext()) throw new NoSuchElementException();
		return head.hasNext() ? head.next() : tail.next();
	}
}
