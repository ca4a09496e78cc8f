package com.tordarel.gui;

import org.eclipse.jface.viewers.TextCellEditor;

/**
 * A text cell editor implementation that accepts null values and properly displays them as empty strings.
 */
public final class NullToEmptyTextCellEditor extends TextCellEditor {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.TextCellEditor#doSetValue(java.lang.Object)
	 */
	@Override
	protected void doSetValue(Object value) {
		// Replaces null with an empty string before handing the value to the superclass editor.
		if (value == null)
			value = ""; //$NON-NLS-1$

		super.doSetValue(value);
	}
}
