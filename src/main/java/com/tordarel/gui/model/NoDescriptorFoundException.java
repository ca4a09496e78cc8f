package com.tordarel.gui.model;

/**
 * Exception thrown when no descriptor is found for a type. 
 * 
 *
 */
public class NoDescriptorFoundException extends Exception {

	/**
	 * Kept only in this field; the exception message stays null because no text is passed to the
	 * superclass.
	 */
	private final java.lang.String descriptorType;
	
	public NoDescriptorFoundException(java.lang.String type) {
		descriptorType = type;
	}
}
