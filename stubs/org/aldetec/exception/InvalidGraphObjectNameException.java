// Stand-in for the engine's InvalidGraphObjectNameException: a name that is not a valid graph object name.
package org.aldetec.exception;

public class InvalidGraphObjectNameException extends RuntimeException {
	public InvalidGraphObjectNameException(String name, String objectType) { super("Invalid " + objectType + " name: " + name); }
}
