package com.tordarel.gui.plugin.runtime;

/**
 * An interface used to determine name of a runtime.
 * 
 *
 */
public interface NamedRuntime {
	/**
	 * Used in the dialog that offers to fall back to the default runtime.
	 */
	String getName();	
}
