package com.tordarel.gui.editors.mapping.modular;

/**
 * Builds the value of a mapping property from the set of {@link MappingItem mapping items}
 * using {@link MappingLabelProvider label providers} for the source and target side of the mappings.
 * 
 *
 */
public interface MappingValueProvider {

	/**
	 * Builds one string from all items using the given label providers.
	 */
	public String getValue(MappingItem[] mapping, MappingLabelProvider sourceLabelProvider, MappingLabelProvider targetLabelProvider);
}
