package com.tordarel.gui.plugin;

/**
 * Implementors of this interface can register a start action.
 */
public interface Startup {
	
	/**
	 * Called on startup
	 */
	public void start();
}
