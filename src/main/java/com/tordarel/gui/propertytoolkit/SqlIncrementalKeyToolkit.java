package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.DbFieldCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Incremental key of a database reader, chosen from the fields of the component's query.
 */
public class SqlIncrementalKeyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite composite) {
		// The editor receives the whole property source, not only this property's value.
		return new DbFieldCellEditor(composite, getLabelProvider(), getPropertySource());
	}

}
