package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.properties.MappingMode;
import com.tordarel.gui.editors.spreadsheet.viewer.ExtractModeProvider;
import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetHost;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Point;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * An implementation of ViewerDropAdapter which is used to drop selected
 * spreadsheet cells onto metadata fields. 
 * @see #validateDrop(Object, int, TransferData) and #performDrop(Object)
 *
 */
public class SpreadsheetDropAdapter2 extends ViewerDropAdapter {

	private Object newElement;
	
	private MappingResolver mappingResolver;
	
	private SpreadsheetHost spreadsheetViewerProvider;
	private MappingSheet cellsMapping;
	private SpreadsheetMapping spreadsheetMapping;
	private CellPropertiesModel cellMappingPropertiesProvider;
	private MetadataWidgetsManager metadataWidgetsManager;
	private ExtractModeProvider extractModeProvider;
	/**
	 * @param viewer
	 * @param newMetadataFieldElement
	 */
	public SpreadsheetDropAdapter2(Viewer viewer, Object newMetadataFieldElement, MappingResolver mappingResolver, SpreadsheetHost spreadsheetViewerProvider, MappingSheet cellsMapping, SpreadsheetMapping spreadsheetMapping, CellPropertiesModel cellMappingPropertiesProvider, MetadataWidgetsManager metadataWidgetsManager, ExtractModeProvider extractModeProvider) {
		super(viewer);
		this.newElement = newMetadataFieldElement;
		this.mappingResolver = mappingResolver;
		this.spreadsheetViewerProvider = spreadsheetViewerProvider;
		this.cellsMapping = cellsMapping;
		this.spreadsheetMapping = spreadsheetMapping;
		this.cellMappingPropertiesProvider = cellMappingPropertiesProvider;
		this.metadataWidgetsManager = metadataWidgetsManager;
		this.extractModeProvider = extractModeProvider;
	}

	/**
	 * 
	 * Drop is valid iff only cells are selected and target is valid metadata field or empty NEW element
	 * 
	 * @see org.eclipse.jface.viewers.ViewerDropAdapter#validateDrop(java.lang.Object, int, org.eclipse.swt.dnd.TransferData)
	 */
	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		return 	LocalSelectionTransfer.getTransfer().isSupportedType(transferType) //dnd element is supported tree selection
				&& 
				(target == newElement || target instanceof DataFieldMetadata) //drag into NEW or other field
				&& 
				((IStructuredSelection)LocalSelectionTransfer.getTransfer().getSelection()).getFirstElement() instanceof CellSelection; //only cell selected
	}
	
	/**
	 * Targets other than metadata fields are always treated as a drop onto the element.
	 */
	@Override
	protected int determineLocation(DropTargetEvent event) {
		int location = super.determineLocation(event);
		
		Object target = getCurrentTarget();
		// Drops near a non-field target, such as the NEW element, are forced to LOCATION_ON so
		// performDrop never gets a before or after position for them.
		if (target != null && !(target instanceof DataFieldMetadata)) {
			if (location != LOCATION_ON) {
				location = LOCATION_ON;
			}
		}
		
		return location;
	}

	/**
	 * <i>Supported by local selection transfer only.</i>
	 */
	@Override
	public boolean performDrop(Object data) {
		Object target = getCurrentTarget();
		IStructuredSelection selection = (IStructuredSelection)LocalSelectionTransfer.getTransfer().getSelection();
		CellSelection cellsSelection = (CellSelection) selection.getFirstElement();

		// LOCATION_ON over an existing field maps the cells onto fields; any other drop extracts
		// new fields.
		if(getCurrentLocation() == LOCATION_ON && target != newElement) {
			//drag to some defined field => map existing fields
			
			cellsSelection.extendSelection(spreadsheetViewerProvider.getSpreadsheetViewer(), true); //in case of vertical selection
			List<Point> cells = cellsSelection.getCells();
			DataFieldMetadata targetField = (DataFieldMetadata) target;
			
			int fieldNumber = targetField.getNumber();
			DataRecordMetadata recordMetadata = targetField.getDataRecordMetadata();
			List<String> fieldNames = new ArrayList<String>();
			// One field name is collected per cell, starting at the target and skipping fields
			// already mapped.
			for (int i = 0; i < cells.size(); i++) {
				fieldNames.add(recordMetadata.getField(fieldNumber).getName());
				
				fieldNumber++;
				// isFieldMapped is called before the bound check, so it may receive an index equal
				// to the field count.
				while(mappingResolver.isFieldMapped(fieldNumber) && fieldNumber < recordMetadata.getNumFields()) {
					fieldNumber ++;
				}
				// The loop stops once fields run out, so extra cells are left unmapped.
				if (fieldNumber >= recordMetadata.getNumFields()) {
					break;
				}
			}
			
			MappingModeAction.mapSelectedFields(cellMappingPropertiesProvider, cellsMapping, spreadsheetMapping, fieldNames);
			
			return true;
		} else {
			//dragging into empty NEW element (for inserting on the targetIndex)
			
			int insertPosition;
			if (target == newElement) {
				// Integer.MAX_VALUE means append after all existing fields.
				insertPosition = Integer.MAX_VALUE;
			} else {
				//LOCATION_AFTER, LOCATION_BEFORE
				DataFieldMetadata targetField = (DataFieldMetadata)target;
				insertPosition = targetField.getNumber();
				// Dropping after a field inserts at its number plus one, e.g. after field 2
				// inserts at 3.
				if (getCurrentLocation() == LOCATION_AFTER) {
					insertPosition ++;
				}
			}
			
			MappingModeAction.applyMapping(cellMappingPropertiesProvider, MappingMode.NAME, cellsMapping, spreadsheetMapping);
			
			ExtractMetadataAction.extractMetadata(metadataWidgetsManager.getSelectedMetadata(), spreadsheetViewerProvider, cellsSelection, insertPosition, metadataWidgetsManager, spreadsheetMapping, cellsMapping, extractModeProvider);
			
			return true;
		}

	}
}
