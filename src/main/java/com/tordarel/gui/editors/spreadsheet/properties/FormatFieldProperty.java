/*
 * Property descriptor labelled "Format field" that passes the key "FormatField" and the widget
 * manager to its metadata-field base class.
 */
package com.tordarel.gui.editors.spreadsheet.properties;

import com.tordarel.gui.CellPropertiesModel;
import com.tordarel.gui.MetadataWidgetsManager;

public class FormatFieldProperty extends MetadataFieldProperty {

	public static final String LABEL = "Format field";
	
	public FormatFieldProperty(CellPropertiesModel mappingPropertiesProvider,
			MetadataWidgetsManager metadataManager) {
		super(mappingPropertiesProvider, LABEL, "FormatField", metadataManager);
	}
}
