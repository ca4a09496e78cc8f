/*
 * Edits the spreadsheet mapping's orientation through a read-only combo of both Orientation
 * values.
 */
package com.tordarel.gui.editors.spreadsheet.properties;

import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class OrientationProperty extends MappingModelProperty {
	
	public OrientationProperty(SpreadsheetMapping mapping) {
		super(mapping, "Orientation");
	}

	@Override
	public Object getValue() {
		return getMapping().getOrientation();
	}

	@Override
	public void setValue(Object value) {
		// The cast lets null through to the mapping unchanged; any other non-Orientation value
		// throws ClassCastException.
		getMapping().setOrientation((Orientation)value);
	}
	
	@Override
	public CellEditor createEditor(Composite parent) {
		return createViewer(parent, Orientation.values(), SWT.READ_ONLY);
	}

}
