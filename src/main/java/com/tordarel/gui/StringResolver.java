/*
 * Resolves an input string, with a fallback value supplied by the caller.
 */
package com.tordarel.gui;

public interface StringResolver {
	
	public String resolve(String input,String defaultValue);

}
