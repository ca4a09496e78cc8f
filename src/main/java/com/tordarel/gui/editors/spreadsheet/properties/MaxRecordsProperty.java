/*
 * Edits the spreadsheet mapping's record limit as text, with an empty string standing for no
 * limit.
 */
package com.tordarel.gui.editors.spreadsheet.properties;

import com.tordarel.gui.IntegerRangeValidator;
import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

public class MaxRecordsProperty extends MappingModelProperty {
	
	public MaxRecordsProperty(SpreadsheetMapping mapping) {
		super(mapping, "Max number of records");
	}

	@Override
	public Object getValue() {
		Integer maxRecords = getMapping().getMaxRecords();
		// No limit is shown as an empty string, so the text editor always gets a String.
		return maxRecords == null ? "" : maxRecords.toString();
	}

	@Override
	public void setValue(Object value) {
		String valueStr = (String)value;
		// Null or empty text clears the limit; any other text goes through Integer.valueOf and
		// must be a decimal integer.
		getMapping().setMaxRecords(value == null || valueStr.length() == 0 ? null : Integer.valueOf(valueStr));
	}
	
	@Override
	public CellEditor createEditor(Composite parent) {
		CellEditor editor = new TextCellEditor();
		editor.create(parent);
		editor.setValidator(new IntegerRangeValidator());
		return editor;
	}

}
