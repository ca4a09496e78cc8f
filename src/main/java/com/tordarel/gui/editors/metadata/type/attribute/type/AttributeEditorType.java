/*
 * Adds to AttributeType one factory method that builds the cell editor used to change a value
 * inside the given parent composite.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public interface AttributeEditorType extends AttributeType {
	public CellEditor getCellEditor(Composite parent);
}
