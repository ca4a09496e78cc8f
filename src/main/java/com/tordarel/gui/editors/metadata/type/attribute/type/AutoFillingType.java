/*
 * Offers a blank entry followed by every AutoFilling.AUTOFILLING name, in source order.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import org.aldetec.util.AutoFilling;

public class AutoFillingType extends ChoiceAttributeType {
	
	private static final String[] items;
	
	static {
		// The array is one slot longer than the source so that index 0 stays blank; for example,
		// three names give "", n0, n1, n2.
		items = new String[AutoFilling.AUTOFILLING.length + 1];
		items[0] = "";
		for (int i=0; i<AutoFilling.AUTOFILLING.length; i++) {
			items[i + 1] = AutoFilling.AUTOFILLING[i];
		}
	}
	
	@Override
	protected String[] getItems() {
		return items;
	}

}
