/*
 * Uses the value's toString as its label, so a null value throws NullPointerException.
 */
package com.tordarel.gui.editors.mapping.modular;

public class SimplePropertyLabelProvider implements PropertyLabelProvider {

	@Override
	public String getText(Object propertyValue) {
		return propertyValue.toString();
	}

}
