package com.tordarel.gui.editors.mapping.modular;

/**
 * Compares two elements of the mapping models (source and target). 
 * 
 *
 */
public interface ElementComparator {

	/**
	 * Decides whether two elements count as the same.
	 */
	public boolean equal(Object e1, Object e2);
}
