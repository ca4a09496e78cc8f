/*
 * Provides a plain cell editor that edits the property as an ExString value, and inherits the
 * label provider and validator.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Simple editor with text property.
 */
public class TextPropertyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite composite) {
		return new CommonCellEditor(composite, ExString.class);
	}

}
