/*
 * Read-only combo cell editor that exchanges item strings with its viewer instead of the base
 * class's integer indices.
 */
package com.tordarel.gui;

import java.util.Arrays;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;

public class StringComboCellEditor extends ComboBoxCellEditor {
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CellEditor#doGetValue()
	 */
	@Override
	protected java.lang.Object doGetValue() {
		java.lang.Integer itemIndex = (java.lang.Integer) super.doGetValue();
		// An index of -1 means no item is selected, and it is reported as null.
		if (itemIndex == -1) {
			return null;
		}
		
		return getItems()[itemIndex];
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CellEditor#doSetValue(java.lang.Object)
	 */
	@Override
	protected void doSetValue(java.lang.Object value) {
		// A string that is not among the items, or null, gives index -1, which selects nothing.
		int itemIndex = Arrays.asList(getItems()).indexOf((java.lang.String) value);
		super.doSetValue(itemIndex);
	}
	
	@Override
	public int getStyle() {
		// always use the read-only combo style
		return SWT.READ_ONLY;
	}
}
