package com.tordarel.gui;

import java.util.List;

/**
 * Wrapper for a list of item (metadata) descriptors.
 */
public class ItemDescriptorHolder {
	
	private List<MetadataDescriptor> items;

	public ItemDescriptorHolder(List<MetadataDescriptor> itemDescriptorList) {
		items = itemDescriptorList;
	}
	
	public List<MetadataDescriptor> getItems() {
		return items;
	}

}
