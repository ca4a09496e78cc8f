package com.tordarel.gui.cache;

/**
 * This class holds identifiers of built-in caches. 
 * 
 *
 */
public interface SimpleCaches {

	/**
	 * Cache identifier for dialog of component edit. 
	 */
	public static final String EDIT_COMPONENT_DIALOG_CACHE = "edit_component_dialog_cache";
	
}
