/*
 * Offers the values of the READER_QUOTE_CHAR_TYPE enum descriptor as strings, with no blank entry.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import com.tordarel.gui.model.descriptors.EnumTypeDescriptor;
import com.tordarel.gui.model.descriptors.TypeDescriptors;

public class QuoteCharType extends ChoiceAttributeType {
	
	private static final String[] items;
	
	static {
		EnumTypeDescriptor type = TypeDescriptors.READER_QUOTE_CHAR_TYPE;
		int count = type.getCount();
		items = new String[count];
		// The descriptor is read once at class load, and each value's toString becomes the item at
		// the same index.
		for (int i=0; i<count; i++) {
			items[i] = type.getValue(i).toString();
		}
	}

	@Override
	protected String[] getItems() {
		return items;
	}
	
}
