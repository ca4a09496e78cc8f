package com.tordarel.gui.editors.mapping.modular;

/**
 * A simple label provider that returns text for a mapping property value.
 * 
 *
 */
public interface PropertyLabelProvider {

	/**
	 * Text for a single property value.
	 */
	String getText(Object propertyValue);
}
