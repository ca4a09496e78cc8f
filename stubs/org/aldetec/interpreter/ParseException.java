// Stand-in for the engine's parse error of the older transformation language; currentToken is the last token read, if any.
package org.aldetec.interpreter;

public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;
	public Token currentToken;

	public ParseException() {
	}

	public ParseException(String message) {
		super(message);
	}
}
