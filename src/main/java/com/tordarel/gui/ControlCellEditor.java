/*
 * Combo cell editor whose value is the typed combo text: null is shown as an empty string, and the
 * value read back is whatever text the combo holds.
 */
package com.tordarel.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;

public class ControlCellEditor extends StringComboCellEditor {

	@Override
	protected Object doGetValue() {
		return getCombo().getText();
	}

	@Override
	protected void doSetValue(Object value) {
		if(value != null) {
			getCombo().setText(value.toString());
		} else {
			getCombo().setText("");
		}
	}
	
	protected CCombo getCombo() {
		return (CCombo) getControl();
	}
	
	@Override
	public int getStyle() {
		return SWT.NONE;
	}

}
