// Stand-in for the maker's commons ExceptionUtils: the messages of an exception's cause chain in one string.
package com.tordarel.commons.utils;

public class ExceptionUtils {

	/** Messages of the chain, the first {@code skip} links left out, joined by {@code separator}. */
	public static String exceptionChainToString(Throwable t, String separator, int skip) {
		StringBuilder sb = new StringBuilder();
		for (; t != null; t = t.getCause()) {
			if (skip-- > 0) continue;
			if (sb.length() > 0) sb.append(separator);
			sb.append(t.getMessage() != null ? t.getMessage() : t.toString());
		}
		return sb.toString();
	}
}
