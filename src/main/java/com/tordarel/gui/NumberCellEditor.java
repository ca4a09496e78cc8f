package com.tordarel.gui;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * Cell editor for a whole number within a range, edited in a spinner; its value is an Integer.
 */
public class NumberCellEditor extends CellEditor {

	private Spinner spinner;

	@Override
	protected Control createControl(Composite parent) {
		// setMinValue and setMaxValue use this spinner, so they work only after the control has
		// been created.
		spinner = new Spinner(parent, SWT.NONE);
		spinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Enter (default selection) applies the value.
				fireApplyEditorValue();
			}
		});
		spinner.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// The base class decides what losing focus does to the edit.
				NumberCellEditor.this.focusLost();
			}
		});
		return spinner;
	}

	public void setMinValue(int min) {
		spinner.setMinimum(min);
	}

	public void setMaxValue(int max) {
		spinner.setMaximum(max);
	}

	@Override
	protected Object doGetValue() {
		return Integer.valueOf(spinner.getSelection());
	}

	@Override
	protected void doSetFocus() {
		spinner.setFocus();
	}

	/**
	 * Takes a number or its text form; null leaves the spinner unchanged.
	 */
	@Override
	protected void doSetValue(Object value) {
		if (value != null) {
			// Fractions are truncated, so 3.7 gives 3. Text like "12" is parsed, and text that
			// isn't a number throws NumberFormatException.
			spinner.setSelection(value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString()));
		}
	}
}
