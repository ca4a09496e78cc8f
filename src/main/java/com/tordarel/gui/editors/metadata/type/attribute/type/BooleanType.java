/*
 * Offers three choices in fixed order: an empty string, "true" and "false". They are built once
 * and shared.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

public class BooleanType extends ChoiceAttributeType {
	
	private static final String[] items;
	
	static {
		items = new String[3];
		items[0] = "";
		items[1] = "true";
		items[2] = "false";
	}

	@Override
	protected String[] getItems() {
		return items;
	}

}
