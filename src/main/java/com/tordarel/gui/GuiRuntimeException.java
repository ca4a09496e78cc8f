package com.tordarel.gui;

/**
 * An unchecked runtime exception thrown when an error occurs in the GUI.
 * 
 * @see GuiException
 */
public class GuiRuntimeException extends RuntimeException {

	/**
	 * No constructors are declared, so instances carry no message and no cause.
	 */
	private static final long serialVersionUID = 1L;

}
