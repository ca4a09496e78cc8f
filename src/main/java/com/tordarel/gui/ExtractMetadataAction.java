/*
 * Turns a spreadsheet cell selection into metadata fields. run() takes a snapshot of the
 * provider's cells, rows and columns, then hands it to the static extractMetadata. That method
 * makes sure there is a target metadata, has SpreadsheetMetadataWizardPage build the extended
 * metadata from the snapshot, the mappings and the current extract mode, and replaces the target
 * in the manager with the result. The static form lets other callers supply their own selection
 * and insert position.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.viewer.ExtractModeProvider;
import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetHost;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.wizard.metadata.xls.SpreadsheetMetadataWizardPage;

import java.text.ParseException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Creates metadata fields from the selected spreadsheet cells (headers give the names, the cells below the types)
 * and puts the result into the metadata manager.
 */
public class ExtractMetadataAction extends Action {

	/**
	 * The fields are only what run() passes on to extractMetadata; the action keeps no state of
	 * its own between runs.
	 */
	private final SpreadsheetHost spreadsheetHost;
	private final CellSelectionProvider selectionProvider;
	private final MetadataWidgetsManager metadataManager;
	private final SpreadsheetMapping mapping;
	private final MappingSheet cellsMapping;
	private final ExtractModeProvider extractModeProvider;

	public ExtractMetadataAction(SpreadsheetHost spreadsheetHost, CellSelectionProvider selectionProvider, MetadataWidgetsManager metadataManager,
			SpreadsheetMapping mapping, MappingSheet cellsMapping, ExtractModeProvider extractModeProvider) {
		super("Extract metadata");
		this.spreadsheetHost = spreadsheetHost;
		this.selectionProvider = selectionProvider;
		this.metadataManager = metadataManager;
		this.mapping = mapping;
		this.cellsMapping = cellsMapping;
		this.extractModeProvider = extractModeProvider;
	}

	@Override
	public void run() {
		// The selection is copied at this moment, so later selection changes do not affect this
		// extraction.
		CellSelection selection = new CellSelection(selectionProvider.getSelectedCells(), selectionProvider.getRowSelection(), selectionProvider.getColumnSelection());
		// Integer.MAX_VALUE is an insert position past any existing field index, and the edited
		// metadata is whichever one the manager has selected.
		extractMetadata(metadataManager.getSelectedMetadata(), spreadsheetHost, selection, Integer.MAX_VALUE, metadataManager, mapping, cellsMapping, extractModeProvider);
	}

	/**
	 * Adds the fields extracted from the selection at insertPosition of the edited metadata (new metadata when null).
	 */
	public static void extractMetadata(GraphMetadata editedMetadata, SpreadsheetHost spreadsheetHost, CellSelection selection, int insertPosition,
			MetadataWidgetsManager metadataManager, SpreadsheetMapping mapping, MappingSheet cellsMapping, ExtractModeProvider extractModeProvider) {
		// When nothing is selected, the manager first creates a fresh metadata, which then
		// receives the extracted fields.
		if (editedMetadata == null) {
			editedMetadata = metadataManager.createMetadata(null);
		}
		try {
			// The extract mode is read now, at each call, so the current setting of the provider
			// applies.
			metadataManager.replaceMetadata(editedMetadata, SpreadsheetMetadataWizardPage.extractMetadata(editedMetadata, insertPosition,
					selection, mapping, cellsMapping, spreadsheetHost, extractModeProvider.getExtractMode()));
		} catch (ParseException e) {
			// A parse failure replaces nothing; its message is shown in an error dialog owned by
			// the spreadsheet grid's shell.
			MessageDialog.openError(spreadsheetHost.getSpreadsheetViewer().getGrid().getShell(), "Extract metadata", e.getMessage());
		}
	}
}
