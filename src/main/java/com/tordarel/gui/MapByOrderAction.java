package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.properties.MappingMode;
import com.tordarel.gui.utils.IconRegistry;

/**
 * Represents action of mapping cells. This action is used for context menu or tool bar item.
 *
 */
public class MapByOrderAction extends MappingModeAction {

    public MapByOrderAction(CellSelectionProvider cellSelectionProvider, CellPropertiesModel cellMappingPropertiesProvider,
            MappingSheet cellsMapping, SpreadsheetMapping spreadsheetMapping) {
        // The MappingMode passed here is the only thing that makes this action map by order.
        super(cellSelectionProvider, cellMappingPropertiesProvider, cellsMapping, MappingMode.ORDER, spreadsheetMapping);
        setText("Map by order");
        setImageDescriptor(IconRegistry.getDescriptor("icons/misc/MappingByOrder-16.png"));
    }
}
