// Stand-in for the engine's AldetecRuntimeException: unchecked exception of the engine, with message and cause.
package org.aldetec.exception;

public class AldetecRuntimeException extends RuntimeException {
	public AldetecRuntimeException(String message) { super(message); }
	public AldetecRuntimeException(String message, Throwable cause) { super(message, cause); }
	public AldetecRuntimeException(Throwable cause) { super(cause); }
}
