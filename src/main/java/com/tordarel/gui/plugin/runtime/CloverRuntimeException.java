/*
 * Checked exception declared by the runtime operations; each constructor forwards its message and
 * cause to Exception.
 */
package com.tordarel.gui.plugin.runtime;

public class CloverRuntimeException extends Exception {

	public CloverRuntimeException() {
		super();
	}

	public CloverRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public CloverRuntimeException(String message) {
		super(message);
	}

	public CloverRuntimeException(Throwable cause) {
		super(cause);
	}

}
