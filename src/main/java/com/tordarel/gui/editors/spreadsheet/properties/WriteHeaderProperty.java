/*
 * Edits the spreadsheet mapping's write-header flag through a read-only true/false combo.
 */
package com.tordarel.gui.editors.spreadsheet.properties;

import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class WriteHeaderProperty extends MappingModelProperty {
	
	public WriteHeaderProperty(SpreadsheetMapping mapping) {
		super(mapping, "Write header");
	}

	@Override
	public Object getValue() {
		// The flag is boxed as a Boolean, matching the combo's Boolean entries.
		return getMapping().isWriteHeader();
	}

	@Override
	public void setValue(Object value) {
		// Null is stored as false; a non-Boolean value throws on the cast.
		getMapping().setWriteHeader(value == null ? false : (Boolean)value);
	}
	
	@Override
	public CellEditor createEditor(Composite parent) {
		Boolean[] booleanValues = new Boolean[] { true, false };
		return createViewer(parent, booleanValues, SWT.READ_ONLY);
	}

}
