/*
 * Base for properties stored on the selected cells. It holds the cell properties provider and the
 * property key, reads the value by that key, and leaves writing to subclasses.
 */
package com.tordarel.gui.editors.spreadsheet.properties;

import com.tordarel.gui.CellPropertiesModel;

public abstract class MappingProperty2 extends LabeledProperty {
	private CellPropertiesModel mappingPropertiesProvider;
	private String cellPropertyName;
	
	public MappingProperty2(CellPropertiesModel mappingPropertiesProvider, String name, String cellPropertyName) {
		super(name);
		this.mappingPropertiesProvider = mappingPropertiesProvider;
		this.cellPropertyName = cellPropertyName;
	}

	public CellPropertiesModel getProvider() {
		return mappingPropertiesProvider;
	}
	
	public String getCellPropertyName() {
		return cellPropertyName;
	}
	
	@Override
	public Object getValue() {
		return getProvider().getProperty(cellPropertyName);
	}

}
