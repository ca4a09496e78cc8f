// Stand-in for the engine's ComponentNotReadyException: thrown when a component cannot be initialised.
package org.aldetec.exception;

public class ComponentNotReadyException extends AldetecException {
	public ComponentNotReadyException(String message) { super(message); }
	public ComponentNotReadyException(String message, Throwable cause) { super(message, cause); }
	public ComponentNotReadyException(Throwable cause) { super(cause); }
}
