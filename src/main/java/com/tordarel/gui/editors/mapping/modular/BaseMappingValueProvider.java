/*
 * Joins the strings that a subclass builds for each item into one value, appending the delimiter
 * from Defaults after every item, the last one included. Items without a source are skipped unless
 * processUnmappedItems is set, and a null from getItemValue drops that item.
 */
package com.tordarel.gui.editors.mapping.modular;

import org.aldetec.data.Defaults;

public abstract class BaseMappingValueProvider implements MappingValueProvider {

	private boolean processUnmappedItems = false;
	
	@Override
	public String getValue(MappingItem[] mapping, MappingLabelProvider sourceLabelProvider, MappingLabelProvider targetLabelProvider) {
		StringBuilder result = new StringBuilder();
		
		// Example: with three items, the second having no source and the flag off, the result is
		// value1, delimiter, value3, delimiter.
		for (MappingItem item : mapping) {
			if (item.getSource() != null || processUnmappedItems) {
				String itemValue = getItemValue(item, sourceLabelProvider, targetLabelProvider);
				if (itemValue != null) {
					result.append(itemValue).append(Defaults.Component.KEY_FIELDS_DELIMITER);
					}
				}
			}
				
		return result.toString();
	}

	protected abstract String getItemValue(MappingItem item, MappingLabelProvider sourceLabelProvider, MappingLabelProvider targetLabelProvider);

	/**
	 * @return the processUnmappedItems
	 */
	protected boolean isProcessUnmappedItems() {
		return processUnmappedItems;
	}

	/**
	 * @param processUnmappedItems the processUnmappedItems to set
	 */
	protected void setProcessUnmappedItems(boolean processUnmappedItems) {
		this.processUnmappedItems = processUnmappedItems;
	}
}
