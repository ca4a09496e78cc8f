/*
 * A mapping mode action fixed to MappingMode.NAME. It sets only its text and icon itself; all
 * other behaviour comes from MappingModeAction.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.properties.MappingMode;
import com.tordarel.gui.utils.IconRegistry;

public class MapByNameAction extends MappingModeAction{

	public MapByNameAction(CellSelectionProvider provider,
			CellPropertiesModel model, MappingSheet cellMapping,
			SpreadsheetMapping spreadsheetMapping) {
		super(provider, model, cellMapping, MappingMode.NAME, spreadsheetMapping);
		this.setText("Map by name");
		this.setImageDescriptor(IconRegistry.getDescriptor("icons/misc/MappingByName-16.png"));
	}
}
