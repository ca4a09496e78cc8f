/*
 * Edits any value as free text with a NullToEmptyTextCellEditor, created anew on each call. The
 * parent composite is ignored.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import com.tordarel.gui.NullToEmptyTextCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class CustomEditorType implements AttributeEditorType {
	
	@Override
	public CellEditor getCellEditor(Composite parent) {
		return new NullToEmptyTextCellEditor();
	}

}
