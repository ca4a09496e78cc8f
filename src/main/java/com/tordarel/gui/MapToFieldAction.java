/*
 * Menu action that maps the selected spreadsheet cell to a single named field. Its label is "Map
 * to " followed by the field name, and it uses the explicit-mapping icon. The mapping work is
 * delegated to MappingModeAction.mapSelectedFields. Callers must invoke updateEnabledState to keep
 * the enabled flag in line with the current cell selection.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.utils.IconRegistry;

import java.util.Collections;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class MapToFieldAction extends Action {

	private static final String ICON_PATH = "icons/misc/MappingExplicit-16.png";
	public static final Image ICON = IconRegistry.getImage(ICON_PATH);
	public static final ImageDescriptor ICON_DESCRIPTOR = IconRegistry.getDescriptor(ICON_PATH);

	private CellPropertiesModel cellMappingProperties;
	private MappingSheet cellsMapping;
	private SpreadsheetMapping spreadsheetMapping;
	private CellSelectionProvider cellSelectionProvider;
	private String fieldName;

	public MapToFieldAction(CellSelectionProvider cellSelectionProvider, CellPropertiesModel cellMappingPropertiesProvider,
			MappingSheet cellsMapping, SpreadsheetMapping spreadsheetMapping, String fieldName) {
		this.cellMappingProperties = cellMappingPropertiesProvider;
		this.cellSelectionProvider = cellSelectionProvider;
		this.cellsMapping = cellsMapping;
		this.spreadsheetMapping = spreadsheetMapping;
		this.fieldName = fieldName;

		this.setText("Map to " + fieldName);
		this.setImageDescriptor(ICON_DESCRIPTOR);
	}

	@Override
	public void run() {
		// Passes the field name as a one-element list to the shared mapping routine.
		MappingModeAction.mapSelectedFields(cellMappingProperties, cellsMapping, spreadsheetMapping, Collections.singletonList(fieldName));
	}

	public void updateEnabledState() {
		// Enabled only when no selection is active and exactly one cell is selected; a null cell
		// list disables the action.
		setEnabled(!cellSelectionProvider.isSelectionActive()
				&& cellSelectionProvider.getSelectedCells() != null && cellSelectionProvider.getSelectedCells().size() == 1);
	}

}
