/*
 * Offers ten fixed field delimiter suggestions, built once and shared by every caller.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

public class DelimiterType extends ChoiceAttributeType {
	
	private static final String[] items;
	
	static {
		items = new String[10];
		items[0] = "|";
		items[1] = ",";
		items[2] = ";";
		items[3] = ":";
		// Escapes are kept as backslash text, so this item is a backslash followed by a letter
		// rather than a control character.
		items[4] = "\\t";
		items[5] = " ";
		items[6] = "\\n";
		items[7] = "\\r";
		items[8] = "\\r\\n";
		items[9] = "\\r\\n\\\\|\\n\\\\|\\r\\\\|\\n\\r";
	}
	
	@Override
	protected String[] getItems() {
		return items;
	}

}
