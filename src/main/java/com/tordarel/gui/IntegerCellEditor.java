package com.tordarel.gui;

/**
 * Integer cell editor whose bounds are set the spinner way (setMinimum/setMaximum).
 */
public class IntegerCellEditor extends NumberCellEditor {

	/**
	 * Bounds are only forwarded to NumberCellEditor's min and max values.
	 */
	public void setMinimum(int min) {
		setMinValue(min);
	}

	public void setMaximum(int max) {
		setMaxValue(max);
	}
}
