/*
 * Offers a blank entry followed by seven example validation patterns.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

public class ValidationPatternType extends ChoiceAttributeType {
	
	private static final String[] items;
	
	static {
		// The array size is fixed at eight, so adding a pattern means raising this size as well as
		// assigning the new index.
		items = new String[8];
		items[0] = "";
		items[1] = "must_be_equal_to_this_string";
		items[2] = "must_start_with_this_string.*";
		items[3] = ".*must_end_with_this_string";
		items[4] = "[a-zA-Z_]*";
		items[5] = "[A-Z]{5}[0-9]{3}";
		items[6] = "ftp://[a-zA-Z_./]+\\.zip";
		items[7] = "[a-zA-Z_.]+@[a-zA-Z_.]+";
	}
	
	@Override
	protected String[] getItems() {
		return items;
	}

}
