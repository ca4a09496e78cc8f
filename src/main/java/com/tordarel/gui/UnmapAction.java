/*
 * Mapping action for spreadsheet cells set to MappingMode.UNMAPPED, with the label Unmap and its
 * icon. Its behaviour comes from MappingModeAction, which receives the constructor's selection
 * provider, properties model, mapping sheet and spreadsheet mapping.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.properties.MappingMode;
import com.tordarel.gui.utils.IconRegistry;

public class UnmapAction extends MappingModeAction {

    public UnmapAction(CellSelectionProvider cellSelectionProvider, CellPropertiesModel cellMappingPropertiesProvider,
            MappingSheet cellsMapping, SpreadsheetMapping spreadsheetMapping) {
        // The mode constant passed here is the only thing, apart from the label and icon, that
        // tells this action apart from the other mapping mode actions.
        super(cellSelectionProvider, cellMappingPropertiesProvider, cellsMapping, MappingMode.UNMAPPED, spreadsheetMapping);
        setText("Unmap");
        setImageDescriptor(IconRegistry.getDescriptor("icons/misc/MappingNone-16.png"));
    }
}
