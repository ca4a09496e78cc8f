package com.tordarel.gui.plugin.runtime;

/**
 * Thrown by record receiver in case of error.
 * 
 *
 */
public class RecordReceiverException extends Exception {

	/**
	 * This field does not have the name serialVersionUID, so Java serialization does not use it.
	 */
	private static final long SERIAL_VERSION_UID = 7010754431350756327L;

	/**
	 * The constructors pass their arguments unchanged to Exception.
	 */
	public RecordReceiverException() {
	}

	/**
	 * @param message message
	 */
	public RecordReceiverException(String message) {
		super(message);
	}

	/**
	 * @param cause cause
	 */
	public RecordReceiverException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message message
	 * @param cause cause
	 */
	public RecordReceiverException(String message, Throwable cause) {
		super(message, cause);
	}

}
