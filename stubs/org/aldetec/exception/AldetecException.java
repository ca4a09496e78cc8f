// Stand-in for the engine's AldetecException: checked exception of the engine, with message and cause.
package org.aldetec.exception;

public class AldetecException extends Exception {
	public AldetecException(String message) { super(message); }
	public AldetecException(String message, Throwable cause) { super(message, cause); }
	public AldetecException(Throwable cause) { super(cause); }
}
