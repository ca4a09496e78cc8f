/*
 * Offers five fixed record delimiter suggestions, written as backslash escape text.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import java.util.Arrays;

public class RecordDelimiterAttributeType extends ChoiceAttributeType {
	
	private static final String[] delimiters = new String[] {
		"\\r\\n", "\\n", "\\r",
		"\\n\\\\|\\r\\n", "\\r\\n\\\\|\\n\\\\|\\r\\\\|\\n\\r",
	};
	
	public static String[] getDefaultDelimiters() {
		// Callers get a copy, so changing it leaves the editor's array untouched, whereas getItems
		// hands over the shared array itself.
		return Arrays.copyOf(delimiters, delimiters.length);
	}

	@Override
	protected String[] getItems() {
		return delimiters;
	}

}
