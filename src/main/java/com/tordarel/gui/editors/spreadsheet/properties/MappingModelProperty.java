/*
 * Base for properties stored on the whole spreadsheet mapping rather than on selected cells;
 * subclasses read and write through getMapping.
 */
package com.tordarel.gui.editors.spreadsheet.properties;

import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;

public abstract class MappingModelProperty extends LabeledProperty {

	private SpreadsheetMapping mapping;
	
	public MappingModelProperty(SpreadsheetMapping mapping, String name) {
		super(name);
		this.mapping = mapping;
	}
	
	public SpreadsheetMapping getMapping() {
		return mapping;
	}

}
