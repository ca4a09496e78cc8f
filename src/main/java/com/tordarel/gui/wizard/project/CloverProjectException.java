package com.tordarel.gui.wizard.project;

/**
 * Exception that may occur during the creation of a Clover project
 */
public class CloverProjectException extends Exception {

	public CloverProjectException() {
	}

	public CloverProjectException(String message) {
		super(message);
	}

	public CloverProjectException(Throwable cause) {
		super(cause);
	}

	/**
	 * performFinish shows the message of this exception from createProjectURI in an error dialog
	 * and logs it.
	 */
	public CloverProjectException(String message, Throwable cause) {
		super(message, cause);
	}

}
