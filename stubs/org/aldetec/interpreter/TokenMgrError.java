// Stand-in for the engine's lexical error of the older transformation language.
package org.aldetec.interpreter;

public class TokenMgrError extends Error {

	private static final long serialVersionUID = 1L;

	public TokenMgrError(String message) {
		super(message);
	}
}
