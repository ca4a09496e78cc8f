/*
 * Converts between edited text and a mapping value, in both directions.
 */
package com.tordarel.gui.editors.mapping.modular;

public interface CustomMappingValueProvider {

	Object getValue(String text);
	
	String getEditValue(Object value, MappingLabelProvider labelProvider);
}
