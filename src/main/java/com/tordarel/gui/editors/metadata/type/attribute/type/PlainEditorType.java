/*
 * Edits values with a TextDialogCellEditor, a new one on each call. The parent composite passed in
 * is not used.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import com.tordarel.gui.TextDialogCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class PlainEditorType implements AttributeEditorType {
	
	@Override
	public CellEditor getCellEditor(Composite parent) {
		return new TextDialogCellEditor();
	}

}
