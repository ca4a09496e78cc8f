package com.tordarel.gui.editors.mapping.modular;

/**
 * Automatically maps two lists of elements.
 * 
 *
 */
public interface AutoMapping {
	/**
	 * Returns one item per mapped pair; unmapped elements produce no item.
	 */
	public MappingItem[] autoMap(Object[] sourceElements, Object[] targetElements);
	
}
