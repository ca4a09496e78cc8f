/*
 * Edits the CloverField cell property through the metadata field combo inherited from
 * MetadataFieldProperty, and marks the selected cells as explicitly mapped once a field is named.
 */
package com.tordarel.gui.editors.spreadsheet.properties;

import com.tordarel.gui.CellPropertiesModel;
import com.tordarel.gui.MetadataWidgetsManager;

public class CloverFieldProperty extends MetadataFieldProperty{

	public static final String FIELD_NAME_LABEL = "Field name or index";
	
	public CloverFieldProperty(CellPropertiesModel mappingPropertiesProvider, MetadataWidgetsManager metadataManager) {
		super(mappingPropertiesProvider, FIELD_NAME_LABEL, "CloverField", metadataManager);
	}
	
	@Override
	public void setValue(Object value) {
		super.setValue(value);
		
		// An empty or null value clears the field and leaves the mapping mode unchanged.
		if (value != null && ((String)value).length() > 0) {
			getProvider().setProperty("MappingMode", MappingMode.EXPLICIT);
		}
	}

}
