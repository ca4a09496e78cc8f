/*
 * Checked exception for GUI code, with the four usual Exception constructors passing message and
 * cause straight through.
 */
package com.tordarel.gui;

public class GuiCheckedException extends Exception {

	public GuiCheckedException() {
		super();
	}

	public GuiCheckedException(String message) {
		super(message);
	}

	public GuiCheckedException(Throwable cause) {
		super(cause);
	}

	public GuiCheckedException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;

}
