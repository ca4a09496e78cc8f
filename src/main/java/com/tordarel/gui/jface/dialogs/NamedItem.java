/*
 * Wraps a field name so that anything calling toString displays the name.
 */
package com.tordarel.gui.jface.dialogs;

class NamedItem {
	String text;

	NamedItem(String fieldName) {
		super();
		text = fieldName;
	}

	@Override
    public String toString() {
		return text;
	}
}
