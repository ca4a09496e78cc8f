/*
 * Supplies a plain CommonCellEditor for ExString values, keeping the base class's label provider
 * and its null validator.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class SimpleCellEditorToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		return new CommonCellEditor(parent, ExString.class);
	}

}
