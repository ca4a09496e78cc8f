/*
 * Edits the Skip cell property, which is the data offset of the selected cells, through a number
 * editor bounded to zero and above. The property is enabled only while the selection's mapping
 * mode is not Unmapped.
 */
package com.tordarel.gui.editors.spreadsheet.properties;

import com.tordarel.gui.CellPropertiesModel;
import com.tordarel.gui.NumberCellEditor;
import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class DataOffsetProperty extends MappingProperty2 {

	public static final String DATA_OFFSET_LABEL = "Data offset";
	
	private SpreadsheetMapping mapping;
	
	public DataOffsetProperty(CellPropertiesModel mappingPropertiesProvider, SpreadsheetMapping spreadsheetMapping) {
		super(mappingPropertiesProvider, DATA_OFFSET_LABEL, "Skip");
		this.mapping = spreadsheetMapping;
	}

	@Override
	public void setValue(Object value) {
		// The value is parsed from its text form, so it must be non-null and hold a decimal
		// integer, or Integer.valueOf throws.
		getProvider().setProperty("Skip", Integer.valueOf(value.toString()));
	}
	
	@Override
	public CellEditor createEditor(Composite parent) {
		NumberCellEditor editor = new SkipValueEditor();
		editor.create(parent);
		editor.setMinValue(0);
		editor.setMaxValue(Integer.MAX_VALUE);
		return editor;
	}

	@Override
	public boolean isEnabled() {
		return isMapped(getProvider());
	}

	public static boolean isMapped(CellPropertiesModel selectionMappingPropertiesProvider) {
		Object mappingMode = selectionMappingPropertiesProvider.getProperty("MappingMode");
		// Identity comparison works because MappingMode is an enum; a null mode also counts as
		// mapped.
		return mappingMode != MappingMode.UNMAPPED;
	}
	
	private class SkipValueEditor extends NumberCellEditor {
		@Override
		protected void doSetValue(Object value) {
			// A cell with no Skip of its own shows the mapping's default skip instead of an empty
			// field.
			if (value == null) {
				value = mapping.getDefaultSkip();
			}
			super.doSetValue(value);
		}
	}

}
