/*
 * Lists a blank entry followed by the sensitivity name of every CollatorSensitivityType constant,
 * in declaration order.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import org.aldetec.enums.CollatorSensitivityType;

public class CollatorSensitivityType2 extends ChoiceAttributeType {

	private static final String[] items;
	static {
		items = new String[CollatorSensitivityType.values().length + 1];
		items[0] = "";
		// The loop stops at length minus one; for example, four constants fill indexes 1 to 4 of a
		// five-slot array.
		for (int i=0; i < items.length - 1; i++) {
			items[i + 1] = CollatorSensitivityType.values()[i].getCollatorSensitivityName();
		}
	}
	
	@Override
	protected String[] getItems() {
		return items;
	}
}
