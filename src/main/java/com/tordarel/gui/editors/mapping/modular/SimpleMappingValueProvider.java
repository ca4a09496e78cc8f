/*
 * Renders each mapping item as the target text, then :=, then the source text, for
 * BaseMappingValueProvider to join.
 */
package com.tordarel.gui.editors.mapping.modular;

public class SimpleMappingValueProvider extends BaseMappingValueProvider {

	@Override
	protected String getItemValue(MappingItem item, MappingLabelProvider sourceLabelProvider, MappingLabelProvider targetLabelProvider) {
		String left = targetLabelProvider.getText(item.getTarget());
		// When unmapped items are processed, the source label provider receives null here.
		String right = sourceLabelProvider.getText(item.getSource());
		return left + ":=" + right;
	}
}
