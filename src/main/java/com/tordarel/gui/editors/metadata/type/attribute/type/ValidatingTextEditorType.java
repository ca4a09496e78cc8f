/*
 * Implements the Integer editor type by building a fresh ValidatingTextCellEditor on each call,
 * without using the parent composite.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import com.tordarel.gui.ValidatingTextCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class ValidatingTextEditorType implements Integer {
	public CellEditor getCellEditor(Composite parent) {
		return new ValidatingTextCellEditor();
	}
  
}
