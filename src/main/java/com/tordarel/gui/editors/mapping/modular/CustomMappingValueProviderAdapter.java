/*
 * Supplies getEditValue from the label provider's text, so subclasses implement only getValue.
 */
package com.tordarel.gui.editors.mapping.modular;

public abstract class CustomMappingValueProviderAdapter implements CustomMappingValueProvider {

	public String getEditValue(Object element, MappingLabelProvider labelProvider) {
		return labelProvider.getText(element);
	}
}
