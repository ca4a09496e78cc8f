/*
 * Turns a subclass's getItems list into a ControlCellEditor. Each call builds a new editor, and
 * the parent composite is not used.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import com.tordarel.gui.ControlCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public abstract class ChoiceAttributeType extends ItemsEditorType {

	@Override
	public CellEditor getCellEditor(Composite parent) {
		ControlCellEditor editor = new ControlCellEditor();
		editor.setItems(getItems());
		return editor;
	}

}
