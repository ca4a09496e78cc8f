package com.tordarel.gui;

/**
 * Interface to be implemented in order to transform values.
 * 
 */
public interface ValueTransformer {

	/**
	 * Returns the transformed form of input.
	 */
	public Object transform(Object input);
}
