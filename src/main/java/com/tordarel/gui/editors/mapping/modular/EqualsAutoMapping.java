package com.tordarel.gui.editors.mapping.modular;

/**
 * 
 * PairAutoMapping that maps elements with same values - calls {@link Object#equals(Object)} method on the elements.
 * 
 *
 */
public class EqualsAutoMapping extends PairAutoMapping {

	@Override
	protected boolean doMap(Object source, Object target) {
		// A null source throws NullPointerException, so source arrays must not hold nulls.
		return source.equals(target);
	}

}
