/*
 * Text cell editor checked by an IntegerRangeValidator; it shows any given value as its toString
 * text.
 */
package com.tordarel.gui;

import org.eclipse.jface.viewers.TextCellEditor;

public class ValidatingTextCellEditor extends TextCellEditor {
	
	public ValidatingTextCellEditor() {
		setValidator(new IntegerRangeValidator());
	}
	
	@Override
	protected void doSetValue(Object value) {
		super.doSetValue(value.toString());
	}

}
