package com.tordarel.gui.editors.metadata.type.attribute.type;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Type of a metadata attribute: supplies the cell editor the attribute is edited with.
 */
public interface AttributeType {
	public CellEditor getCellEditor(Composite parent);
}
