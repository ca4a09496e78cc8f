package com.tordarel.gui.editors.mapping.modular;

/**
 * Mapping event listener
 *
 */
public interface MapListener {

	/**
	 * Called after mapping has been created or modified.
	 * 
	 * @param target the mapping target object
	 * @param source the new mapping source
	 */
	void mapped(Object target, Object source);
}
