/*
 * Compares by identity, so two equal but distinct objects count as different, while two nulls
 * count as equal.
 */
package com.tordarel.gui.editors.mapping.modular;

public class ReferenceElementComparator implements ElementComparator {

	@Override
	public boolean equal(Object e1, Object e2) {
		return e1 == e2;
	}

}
