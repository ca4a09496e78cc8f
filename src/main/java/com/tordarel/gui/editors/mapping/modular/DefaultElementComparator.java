/*
 * Compares elements by equals, so a null first element throws NullPointerException.
 */
package com.tordarel.gui.editors.mapping.modular;

public class DefaultElementComparator implements ElementComparator {

	@Override
	public boolean equal(Object e1, Object e2) {
		return e1.equals(e2);
	}

}
