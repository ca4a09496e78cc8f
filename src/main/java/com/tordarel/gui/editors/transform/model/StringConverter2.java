package com.tordarel.gui.editors.transform.model;

/**
 * Simple interface for any type of string converter taking an object and returning a string which is somehow based on the object.
 */
public interface StringConverter2 {
	/**
	 * The result is expected to depend on the given object.
	 */
	public String convert(Object object);
}
