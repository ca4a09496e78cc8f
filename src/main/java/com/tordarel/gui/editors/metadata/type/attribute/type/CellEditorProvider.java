package com.tordarel.gui.editors.metadata.type.attribute.type;

import org.eclipse.jface.viewers.CellEditor;

/**
 * Attribute type that can also build its cell editor without a parent composite.
 */
public interface CellEditorProvider extends Integer {
	/**
	 * Passes a null parent, so the implementation of getCellEditor(Composite) must accept null.
	 */
	public default CellEditor getCellEditor() {
		return getCellEditor(null);
	}
}
