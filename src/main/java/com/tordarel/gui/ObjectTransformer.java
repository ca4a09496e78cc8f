package com.tordarel.gui;

/**
 * Maps one object to another; what is returned is left to each implementation.
 */
public interface ObjectTransformer {

	/**
	 * Returns the transformation of the argument object.
	 */
	public Object transform(Object object);
}
