// Stand-in for the maker's commons Assert: a failed check throws AssertException.
package com.tordarel.commons;

public class Assert {

	public static void fail() {
		throw new AssertException("assertion failed");
	}

	public static void fail(String message) {
		throw new AssertException(message);
	}

	public static void fail(Throwable cause) {
		throw new AssertException(cause);
	}

	public static void isTrue(boolean condition) {
		isTrue(condition, "assertion failed");
	}

	public static void isTrue(boolean condition, String message) {
		if (!condition) fail(message);
	}

	public static void isFalse(boolean condition, String message) {
		isTrue(!condition, message);
	}

	public static void notNull(Object o, String message) {
		isTrue(o != null, message);
	}

	public static void equals(Object expected, Object actual) {
		isTrue(Compare.equals(expected, actual), "expected " + expected + " but was " + actual);
	}
}
