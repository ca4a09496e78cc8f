package com.tordarel.gui;

/**
 * Exception for delivering error messages on loading model.
 *
 */
public class LoadException extends Exception {

    /** serial version UID */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public LoadException() {
        super();
    }

    /**
     * Constructor.
     * 
     * @param message
     */
    public LoadException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * 
     * @param cause
     */
    public LoadException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     * 
     * @param message
     * @param cause
     */
    public LoadException(String message, Throwable cause) {
        // Keeps the cause so its stack trace is reported along with the message.
        super(message, cause);
    }
}
