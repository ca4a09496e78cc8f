/*
 * Keeps the edited text itself as the value, while the edit text comes from the label provider.
 */
package com.tordarel.gui.editors.mapping.modular;

public class StringMappingValueProvider extends CustomMappingValueProviderAdapter {

	@Override
	public Object getValue(String text) {
		return text;
	}

}
