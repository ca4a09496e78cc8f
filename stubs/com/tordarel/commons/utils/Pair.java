// Stand-in for the maker's commons Pair: two values, equal when both are equal.
package com.tordarel.commons.utils;

public class Pair<F, S> {
	private final F first;
	private final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Pair && ObjectUtils.equals(first, ((Pair<?, ?>) o).first) && ObjectUtils.equals(second, ((Pair<?, ?>) o).second);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(first, second);
	}
}
