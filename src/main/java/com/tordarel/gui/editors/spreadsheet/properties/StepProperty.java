/*
 * Editable step property of a spreadsheet mapping. Its label follows the mapping orientation,
 * reads and writes go straight to the mapping, and edits use an integer cell editor bounded below
 * by one.
 */
package com.tordarel.gui.editors.spreadsheet.properties;

import com.tordarel.gui.IntegerCellEditor;
import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class StepProperty extends MappingModelProperty {

	public StepProperty(SpreadsheetMapping mapping) {
		super(mapping, null);
	}
	
	@Override
	public String getLabel() { // vertical or horizontal
		return getMapping().getOrientation() == Orientation.VERTICAL ?
				"Rows per record" :
				"Columns per record";
	}

	@Override
	public Object getValue() {
		return getMapping().getStep();
	}

	@Override
	public void setValue(Object value) {
		// A null value leaves the step unchanged; any other value must be an Integer or the cast
		// fails.
		if (value != null) getMapping().setStep((Integer)value);
	}

	@Override
	public CellEditor createEditor(Composite parent) {
		IntegerCellEditor editor = new IntegerCellEditor();
		editor.create(parent);
		editor.setMinimum(1);
		editor.setMaximum(Integer.MAX_VALUE);
		return editor;
	}
}
