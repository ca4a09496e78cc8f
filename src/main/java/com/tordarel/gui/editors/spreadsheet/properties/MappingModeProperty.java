/*
 * Offers the selection's mapping mode as a read-only combo and applies the chosen mode through
 * MappingModeAction. Each mode is wrapped in a MappingModeLabeler, so the Unmapped entry can name
 * the data the selection covers. selectedHeaderPoints turns the selected cells into
 * record-relative columns and rows using the sheet orientation. It then keeps the tracked headers
 * whose data rows include a qualifying selected cell; those rows start after the header's skip and
 * repeat every step up to the record limit. buildUnmappedLabel turns those headers into field
 * names or cell references.
 */
package com.tordarel.gui.editors.spreadsheet.properties;

import com.tordarel.gui.CellPropertiesModel;
import com.tordarel.gui.MappingModeAction;
import com.tordarel.gui.MappingProperties;
import com.tordarel.gui.MappingResolver;
import com.tordarel.gui.MappingResolver.CellMappingInfo;
import com.tordarel.gui.MappingSheet;
import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.jface.dialogs.SpreadsheetMappingDialog.ColumnHeadersTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;

public class MappingModeProperty extends MappingProperty2 {
	
	/**
	 * Pairs a mode with an optional display label, falling back to the mode's own label, so the
	 * combo can show custom text while still yielding the mode.
	 */
	public static class MappingModeLabeler {
		private MappingMode mode;
		private String label;
		
		public MappingModeLabeler(MappingMode mappingMode, String label) {
			this.mode = mappingMode;
			this.label = label;
		}

		public MappingModeLabeler(MappingMode mappingMode) {
			this.mode = mappingMode;
			this.label = null;
		}

		public MappingMode getMode() {
			return mode;
		}
		
		@Override
		public String toString() {
			if (label == null) {
				return mode.toString();
			} else {
				return label;
			}
		}
	}

	private MappingSheet cellsMapping;
	private SpreadsheetMapping spreadsheetMapping;
	private ColumnHeadersTracker columnHeadersTracker;
	private MappingResolver mappingResolver;

	public MappingModeProperty(CellPropertiesModel mappingPropertiesProvider, MappingSheet cellsMapping, SpreadsheetMapping spreadsheetMapping, ColumnHeadersTracker columnHeadersTracker, MappingResolver mappingResolver) {
		super(mappingPropertiesProvider, "Mapping mode", "MappingMode");
		
		this.cellsMapping = cellsMapping;
		this.spreadsheetMapping = spreadsheetMapping;
		this.columnHeadersTracker = columnHeadersTracker; 
		this.mappingResolver = mappingResolver;
	}
	
	@Override
	public void setValue(Object value) {
		// Only labelers from the combo change anything; their mode is applied to the selection,
		// the cells mapping and the spreadsheet mapping.
		if (value != null && (value instanceof MappingModeLabeler)) {
			MappingModeAction.applyMapping(getProvider(), ((MappingModeLabeler)value).getMode(), cellsMapping, spreadsheetMapping);
		}
		if (value != null && (value instanceof MappingMode)) {
			System.out.println(value.toString());	
		} 
	}

	/**
	 * An offset from the first data row hits a record row when it is a whole multiple of the step
	 * and within the record limit. With step 3 and at most 2 records, offset 3 gives 1 < 2 and
	 * remainder 0, so it matches. Offset 6 gives 2, which is not below 2, so it does not.
	 */
	private boolean isStepAligned(int diff) {
		return ((diff / getStep() < getMaxRecords()) &&
				(diff % getStep() == 0));
	}

	private int getStep() {
		return spreadsheetMapping.getStep();
	}
	
	private int getMaxRecords() {
		Integer maxRec = spreadsheetMapping.getMaxRecords();
		// A missing limit means unlimited, so the count check never rejects.
		return (maxRec == null) ? Integer.MAX_VALUE : maxRec;
	}

	@Override
	public CellEditor createEditor(Composite parent) {
		Set<Point> headerPointsForSelectedCells = selectedHeaderPoints();
		List<MappingModeLabeler> mappingModesLabelers = new ArrayList<MappingModeLabeler>();
		for (MappingMode mode : MappingMode.values()) {
			MappingModeLabeler mappingModeLabeler = createLabeler(headerPointsForSelectedCells, mode);
			mappingModesLabelers.add(mappingModeLabeler);
		}
		// There is one entry per MappingMode in declaration order, and read-only allows only those
		// to be picked.
		return createViewer(parent, mappingModesLabelers.toArray(), SWT.READ_ONLY);
	}
	
	public MappingModeLabeler createLabeler(MappingMode mode) {
		Set<Point> headerPoints = selectedHeaderPoints();
		return createLabeler(headerPoints, mode);
	}

	public MappingModeLabeler createLabeler(Set<Point> headerPointsForSelectedCells, MappingMode mode) {
		MappingModeLabeler mappingModeLabeler;
		// Only the Unmapped entry gets custom text, and only when the selection covers data of at
		// least one header that has cell properties; otherwise the plain mode label is used.
		if (mode == MappingMode.UNMAPPED && !headerPointsForSelectedCells.isEmpty()) {
			String unmappedLabel = buildUnmappedLabel(headerPointsForSelectedCells);
			if (unmappedLabel != null) {
				mappingModeLabeler = new MappingModeLabeler(mode, unmappedLabel);
			} else {
				mappingModeLabeler = new MappingModeLabeler(mode);
			}
		} else {
			mappingModeLabeler = new MappingModeLabeler(mode);
		}
		return mappingModeLabeler;
	}

	/**
	 * Joins each header that has cell properties with commas after "Data for ". It returns null
	 * when none had properties, so the caller falls back to the plain label. The order follows the
	 * HashSet, so it is not fixed.
	 */
	private String buildUnmappedLabel(Set<Point> headerPointsForSelectedCells) {
		String result = null;
		StringBuilder unmappedLabel = new StringBuilder();
		unmappedLabel.append("Data for ");
		boolean firstInList = true;
		for (Point headerPoint : headerPointsForSelectedCells) {
			MappingProperties headerCellProperties = cellsMapping.getCellProperties(headerPoint);
			if (headerCellProperties != null) {
				if (!firstInList) {
					unmappedLabel.append(", ");
				}
				CellMappingInfo resolvedHeaderCellProperties = mappingResolver.getMapping(headerPoint);
				String fieldName = null;
				// An explicit field name on the header wins; otherwise the field the resolver
				// assigned to the header is used, if any.
				if (headerCellProperties.getCloverField() != null) {
					fieldName = headerCellProperties.getCloverField();
				} else if (resolvedHeaderCellProperties != null && resolvedHeaderCellProperties.getField() != null){
					fieldName = resolvedHeaderCellProperties.getField().getName();
				}
				if (fieldName != null) {
					unmappedLabel.append("$" + fieldName);
				} else {
					// Without a field name the header is shown by its cell: column reference plus
					// the row made one-based, so y 2 becomes 3.
					unmappedLabel.append("header ");
					unmappedLabel.append(SpreadsheetUtils.getColumnReference(headerPoint.x));
					unmappedLabel.append(headerPoint.y + 1);
				}
				firstInList = false;
			}
		}
		if (!firstInList) {
			result = unmappedLabel.toString();
		}
		return result;
	}
	
	@Override
	public Object getValue() {
		Object mappingModeObject = getProvider().getProperty("MappingMode");
		if (mappingModeObject!= null && (mappingModeObject instanceof MappingMode)) {
			return createLabeler((MappingMode)mappingModeObject);
		}
		
		return null;
	}

	private Set<Point> selectedHeaderPoints() {
		Set<Point> headerPointsForSelectedCells = new HashSet<Point>();
		CellPropertiesModel selectionProvider = getProvider();
		List<Point> selectedCellsCoords = selectionProvider.getSelectedCells();
		// Orientation swaps x and y for horizontal sheets, so the loops below work in
		// record-relative columns and rows for either layout.
		Orientation orientation = spreadsheetMapping.getOrientation();

		Set<Integer> selectionColumnIndices = new HashSet<>();
		Map<Integer, Set<Integer>> columnIndexToSelectedRowIndices = new HashMap<>();
		// Groups selected rows by record column, so each column's headers are compared only with
		// rows selected in that column.
		for (Point selectedCellCoords : selectedCellsCoords) {
			int columnIndex = orientation.getColumn(selectedCellCoords.x, selectedCellCoords.y);
			int rowIndex = orientation.getRow(selectedCellCoords.x, selectedCellCoords.y);
			selectionColumnIndices.add(columnIndex);
			Set<Integer> selectedRowIndices = columnIndexToSelectedRowIndices.get(columnIndex);
			if (selectedRowIndices == null) {
				selectedRowIndices = new HashSet<>();
			}
			selectedRowIndices.add(rowIndex);
			columnIndexToSelectedRowIndices.put(columnIndex, selectedRowIndices);
		}
		
		for (Integer selectionColumnIndex : selectionColumnIndices) {
			Set<Integer> headerRowsOfSelectionColumn = columnHeadersTracker.getHeadersForColumn(selectionColumnIndex);
			if (headerRowsOfSelectionColumn != null) {
				for (Integer headerRowOfSelectionColumn : headerRowsOfSelectionColumn) {
					// Converts the header's record-relative position back to sheet x and y for the
					// property lookup.
					Point headerPoint = new Point(orientation.getColumn(selectionColumnIndex, headerRowOfSelectionColumn), orientation.getRow(selectionColumnIndex, headerRowOfSelectionColumn));
					MappingProperties headerCellProperties = cellsMapping.getCellProperties(headerPoint);
					if (headerCellProperties != null) {
						int skip = headerCellProperties.getSkip();
						// The header's own skip sets the first data row: header row 0 with skip 1
						// puts data at row 1.
						int firstRow = headerRowOfSelectionColumn + skip;
						Set<Integer> selectedRowIndices = columnIndexToSelectedRowIndices.get(selectionColumnIndex);
						if (selectedRowIndices != null) {
							for (Integer selectedRowIndex : selectedRowIndices) {
								Point selectedCellPoint = new Point(orientation.getColumn(selectionColumnIndex, selectedRowIndex), orientation.getRow(selectionColumnIndex, selectedRowIndex));
								MappingProperties selectedCellProperties = cellsMapping.getCellProperties(selectedCellPoint);
								// A selected cell counts if it has no properties of its own, or
								// for any cell once the header itself is unmapped.
								if (selectedCellProperties == null || headerCellProperties.getMappingMode() == MappingMode.UNMAPPED) {
									int selectionDiff = selectedRowIndex - firstRow;
									// Rows above the first data row give a negative offset and are
									// dropped before the step check. With first row 1 and step 2,
									// row 5 gives offset 4, which matches if three or more records
									// are allowed.
									if (selectionDiff >= 0 && isStepAligned(selectionDiff)) {									
										headerPointsForSelectedCells.add(headerPoint);
									}
								}
							}
						}
					}
				}
			}
		}
		return headerPointsForSelectedCells;
	}

}
