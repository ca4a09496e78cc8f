/*
 * Checks a spreadsheet mapping for configuration problems and records warnings in a shared
 * ValidationMessages container. validate clears the container, runs the data-cell collision check,
 * then the repeated-metadata check, and finally notifies each listener once all messages are in
 * place. Header positions come from the column-headers tracker, skip values from the mapping
 * sheet, and step and record limit from the spreadsheet mapping.
 */
package com.tordarel.gui.editors.spreadsheet.validation;

import com.tordarel.gui.ConfigurationStatus2;
import com.tordarel.gui.MappingResolver;
import com.tordarel.gui.MappingSheet;
import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.jface.dialogs.SpreadsheetMappingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.Point;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

public class MappingValidator {

	private MappingResolver mappingResolver;
	private SpreadsheetMappingDialog.ColumnHeadersTracker columnHeadersTracker;
	private MappingSheet cellsMapping;
	private SpreadsheetMapping spreadsheetMapping;
	private ValidationMessages messages;
	/**
	 * Created lazily by addValidationListener and null until the first listener is added; validate
	 * checks for that.
	 */
	public List<ValidationListener> listeners;
	
	
	public interface ValidationListener {
		public void onValidated();
	}


	public MappingValidator(MappingResolver mappingResolver, SpreadsheetMappingDialog.ColumnHeadersTracker columnHeadersTracker, MappingSheet cellsMapping, SpreadsheetMapping spreadsheetMapping, ValidationMessages validationMessagesContainer) {
		super();
		this.mappingResolver = mappingResolver;
		this.columnHeadersTracker = columnHeadersTracker;
		this.cellsMapping = cellsMapping;
		this.spreadsheetMapping = spreadsheetMapping;
		this.messages = validationMessagesContainer;
	}

	
	/**
	 * Pairs a header row with its skip, so the header's first data cell is headerRow + skip.
	 */
	private static class HeaderEntry {
		public final int headerRow;
		public final int skip;
		
		public HeaderEntry(int headerRow, int skip) {
			super();
			this.headerRow = headerRow;
			this.skip = skip;
		}
	}
	
	
	/**
	 * Warns when two headers in one column would read the same data cell in some record. Headers
	 * are grouped by (headerRow + skip) % step, because only headers whose first data cells share
	 * that remainder can meet as records advance by step. Example: step 3, headers at rows 0 and
	 * 3, each with skip 1, give data cells 1 and 4, both with remainder 1. With maxRecords 2, 1 +
	 * 1*3 = 4 reaches 4, so a warning is added; with maxRecords 1 nothing is reported.
	 */
	private void checkDataCellCollisions() {
		int step = spreadsheetMapping.getStep();
		// A null record limit becomes -1, meaning unlimited. A limit of 0 reads no data cells, so
		// the method returns early.
		int maxRecords = spreadsheetMapping.getMaxRecords() != null ? spreadsheetMapping.getMaxRecords() : -1;
		
		if (maxRecords == 0) {
			return;
		}

		for (Map.Entry<Integer, Set<Integer>> entry : columnHeadersTracker.getHeadersMap()) {
			final int column = entry.getKey();
			Set<Integer> headerRows = entry.getValue();
			/* headers on the same data row map */
			Map<Integer, List<HeaderEntry>> dataHeaderRowsMap = new HashMap<Integer, List<HeaderEntry>>();
			
			/* fill dataHeaderRowsMap */
			if (headerRows.size() > 1) {
				// Only columns with two or more headers are grouped. With a single header the map
				// stays empty and the pair loops below do nothing.
				for (int headerRow : headerRows) {
					int skip = cellsMapping.getCellProperties(spreadsheetMapping.getOrientation().getPoint(column, headerRow)).getSkip(); 
					int dataRow = (headerRow + skip) % step;
					
					List<HeaderEntry> dataHeaderRow = dataHeaderRowsMap.get(dataRow);
					if (dataHeaderRow == null) {
						dataHeaderRowsMap.put(dataRow, dataHeaderRow = new ArrayList<HeaderEntry>());
					}
					dataHeaderRow.add(new HeaderEntry(headerRow, skip));
				}
			}
			
			/* lot of loops, but the number of headers per column should be low */
			for (Map.Entry<Integer, List<HeaderEntry>> dataRowEntry : dataHeaderRowsMap.entrySet()) {
				List<HeaderEntry> dataHeaderRow = dataRowEntry.getValue();
				if (dataHeaderRow.size() > 1) {					
					for (int i = 0; i < dataHeaderRow.size() - 1; i++) {
						HeaderEntry header1 = dataHeaderRow.get(i);
						for (int j = i + 1; j < dataHeaderRow.size(); j++) {
							HeaderEntry header2 = dataHeaderRow.get(j);
							int dataCell1 = header1.headerRow + header1.skip;
							int dataCell2 = header2.headerRow + header2.skip;
							// Orders the pair so dataCell1 is the earlier cell, which is the one
							// extended forward by the test below.
							if (dataCell1 > dataCell2) {
								int tmp = dataCell2;
								dataCell2 = dataCell1;
								dataCell1 = tmp;
							}

							// The earlier header reads cells dataCell1 + k*step for k from 0 to
							// maxRecords - 1. Both cells share a remainder, so the later cell is
							// hit exactly when the last of these reaches it.
							if ( (maxRecords < 0) || (dataCell1 + (maxRecords - 1) * step >= dataCell2) ) {
								ValidationMessages.Message message = new ValidationMessages.Message(ConfigurationStatus2.Severity.WARNING, "Data cells collision");
								// The message marks the two header cells, not the shared data
								// cell.
								message.setCells(spreadsheetMapping.getOrientation().getPoint(column, header1.headerRow), spreadsheetMapping.getOrientation().getPoint(column, header2.headerRow));
								messages.addMessage(message);
							}
						}
					}
				}
			}
		}
		
	}
	

	/**
	 * Adds one warning for each metadata field that the resolver maps to more than one cell,
	 * attaching the field and all its cells. Nothing is checked when the resolver has no metadata.
	 */
	private void checkMultipleMetadataUse() {
		DataRecordMetadata metadata = mappingResolver.getMetadata();
		if (metadata != null) {
			for (DataFieldMetadata field : metadata.getFields()) {
				List<MappingResolver.CellMappingInfo> cellsInfo = mappingResolver.getFieldMappings(field);
				if (cellsInfo != null && cellsInfo.size() > 1) {
					List<Point> cells = new ArrayList<Point>(cellsInfo.size()); 
					for (MappingResolver.CellMappingInfo cmi : cellsInfo) {
						cells.add(cmi.getCell());
					}
					ValidationMessages.Message message = new ValidationMessages.Message(ConfigurationStatus2.Severity.WARNING, "Metadata field used multiple times");
					message.setFields(field);
					message.setCells(cells);
					messages.addMessage(message);
				}
			}
		}
	}
	
	
	public void validate() {
		// Clearing first stops messages from an earlier run piling up with this run's.
		messages.clear();
		
		checkDataCellCollisions();
		checkMultipleMetadataUse();
		
		if (listeners != null) {
			for (ValidationListener listener : listeners) {
				listener.onValidated();
			}
		}
		
	}
	
	
	public void addValidationListener(ValidationListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<MappingValidator.ValidationListener>();
		}
		listeners.add(listener);
	}

}
