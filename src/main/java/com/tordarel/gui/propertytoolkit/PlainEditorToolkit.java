/*
 * Supplies a TextDialogCellEditor for plain text editing. The label provider and validator come
 * from AbstractUIPropertyToolkit.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.TextDialogCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Creates editor with plain text editing inside.
 *
 */
public class PlainEditorToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		return new TextDialogCellEditor(parent);
	}

}
