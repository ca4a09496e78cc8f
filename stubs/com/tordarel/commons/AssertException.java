// Stand-in for the maker's commons AssertException: thrown by Assert, may wrap the failure's cause.
package com.tordarel.commons;

public class AssertException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AssertException(String message) {
		super(message);
	}

	public AssertException(Throwable cause) {
		super(cause);
	}
}
