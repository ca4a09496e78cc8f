/*
 * Checked exception whose four constructors pass their message and cause straight to Exception.
 */
package com.tordarel.gui;

/**
 * Just a convenience exception wrapper.
 * 
 */
public class GuiException extends Exception {

	private static final long serialVersionUID = 1L;

	public GuiException() {
		super();
	}

	public GuiException(String message, Throwable cause) {
		super(message, cause);
	}

	public GuiException(String message) {
		super(message);
	}

	public GuiException(Throwable cause) {
		super(cause);
	}

}
