/*
 * Checked exception raised by the runtime repository, for example when addRuntime is given an id
 * already registered.
 */
package com.tordarel.gui.plugin.runtime;

public class RuntimeRepositoryException extends Exception {

	public RuntimeRepositoryException() {
	}

	public RuntimeRepositoryException(String message) {
		super(message);
	}

	public RuntimeRepositoryException(Throwable cause) {
		super(cause);
	}

	public RuntimeRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

}
