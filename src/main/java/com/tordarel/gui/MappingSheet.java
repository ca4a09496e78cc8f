/*
 * Holds mapping properties for a spreadsheet grid in four tiers, with x as column and y as row:
 * explicit cells inside a columnCount by rowCount block, whole-row mappings for cells right of the
 * block, whole-column mappings for cells below it, and a default for cells past both. Storing a
 * cell outside the block grows the block, and growth copies row and column properties into the
 * newly covered cells so lookups keep returning equal values.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.properties.MappingMode;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.swt.graphics.Point;

public class MappingSheet implements CellsMapping {
	
	private Map<Point, MappingProperties> cellMappings;
	private Map<Integer, MappingProperties> rowMappings;
	private Map<Integer, MappingProperties> columnMappings;
	private MappingProperties defaultMappings;
	
	/**
	 * Both start at 0 and only grow, through storeCell.
	 */
	private int columnCount;
	private int rowCount;
	
	public MappingSheet() {
		cellMappings = new HashMap<Point, MappingProperties>();
		rowMappings = new HashMap<Integer, MappingProperties>();
		columnMappings = new HashMap<Integer, MappingProperties>();
	}

	/**
	 * column, row
	 */
	@Override
	public MappingProperties getCellProperties(Point cell) {
		// With 3 columns and 2 rows: (1,1) reads the cell map, (5,1) the mapping of row 1, (1,4)
		// the mapping of column 1, and (5,4) the default.
		if (cell.x >= columnCount) {
			if (cell.y >= rowCount) {
				return defaultMappings;				
			} else {
				return rowMappings.get(cell.y);
			}
		} else {
			if (cell.y >= rowCount) {
				return columnMappings.get(cell.x);
			} else {
				return cellMappings.get(cell);
			}
		}
	}
	
	@Override
	public void setCellProperties(Point cell, MappingProperties mappingProperties) {
		// Null removes only the cell-map entry; row and column mappings stay, and the block never
		// shrinks.
		if (mappingProperties == null) {
			cellMappings.remove(cell);
		} else {
			storeCell(cell, mappingProperties);
		}
	}

	@Override
	public void setCellProperty(Point cell, String propertyName, Object value) {
		if (propertyName == "MappingMode" && value == MappingMode.UNMAPPED) {
			if (cell.x < columnCount && cell.y < rowCount) {
				// Remove the whole cell
				cellMappings.remove(cell);
			} else {
				// Growing the block to include the cell and then removing its entry stops it
				// inheriting the row, column or default properties.
				storeCell(cell, null);
			}
		} else {
			// For a cell outside the grid, this may return a shared row, column or default object.
			// Such a cell gets its own copy before the property is set on it.
			MappingProperties mappingProperties = getCellProperties(cell);
			// Copying before the store keeps the change from reaching the shared row, column or
			// default object; the copy replaces whatever copy the block growth put in for this
			// cell.
			if (mappingProperties != null && (cell.x >= columnCount || cell.y >= rowCount)) {
				mappingProperties = new MappingProperties(mappingProperties);
				storeCell(cell, mappingProperties);
			}
			if (mappingProperties == null) {
				mappingProperties = new MappingProperties();
				storeCell(cell, mappingProperties);
			}
			mappingProperties.setProperty(propertyName, value);
		}
	}
	
	private void storeCell(Point cell, MappingProperties newCellProps) {
		// Add the cell to the cell map, and increase dimensions if needed 
		if (cell.x >= columnCount) {
			// Columns grow before rows; storing (3,5) in a 2 by 2 block gives 4 columns and 6
			// rows.
			expandColumns(cell.x + 1);
		}
		if (cell.y >= rowCount) {
			expandRows(cell.y + 1);
		}
		if (newCellProps != null) {
			cellMappings.put(cell, newCellProps);
		} else {
			cellMappings.remove(cell);
		}
	}
	
	private void expandColumns(int newColumnCount) {
		expand(newColumnCount, true);
		columnCount = newColumnCount;
	}
	
	private void expandRows(int newRowCount) {
		expand(newRowCount, false);
		rowCount = newRowCount;
	}
	
	/**
	 * @param columnsExpanded add new columns for each row
	 */
	private void expand(int newCount, boolean columnsExpanded) {
		int oldCount = columnsExpanded ? columnCount : rowCount;
		if (newCount <= oldCount) {
			// Callers pass index plus one only when the index is at or past the count, so this
			// fires only on a direct call that does not grow.
			throw new IllegalArgumentException();
		}
		// When columns grow, each mapped row gets a copy in each new column; when rows grow, each
		// mapped column gets a copy in each new row.
		Map<Integer, MappingProperties> primaryMap = columnsExpanded ? rowMappings : columnMappings;
		// add new columns to already mapped rows (or rows to already mapped columns)
		for (Entry<Integer, MappingProperties> entry : primaryMap.entrySet()) {
			int y = entry.getKey();
			MappingProperties cellProps = entry.getValue();
			if (cellProps != null) {
				for (int x = oldCount; x < newCount; x++) {
					// Each new cell gets its own copy of the row's (or column's) properties.
					cellMappings.put(columnsExpanded ? new Point(x, y) : new Point(y, x), new MappingProperties(cellProps));
				}
			}
		}
		// add new unmapped rows / columns
		if (defaultMappings != null) {
			// The new rows or columns now bound the block, so they take a copy of the default as
			// their own mapping; from 2 to 4 columns, columns 2 and 3 get one each.
			Map<Integer, MappingProperties> secondaryMap = columnsExpanded ? columnMappings : rowMappings;
			for (int i = oldCount; i < newCount; i++) {
				secondaryMap.put(i, new MappingProperties(defaultMappings));
			}
		}
	}
	
	private void setMappedProperty(Map<Integer, MappingProperties> map, int row, String propertyName, Object value) {
		if (propertyName == "MappingMode" && value == MappingMode.UNMAPPED) {
			// Afterwards getCellProperties returns null, not the default, for cells that used this
			// row or column.
			map.remove(row);
		} else {
			MappingProperties afterLastIndexCellProperties = map.get(row);
			if (afterLastIndexCellProperties == null) {
				afterLastIndexCellProperties = new MappingProperties();
				map.put(row, afterLastIndexCellProperties);
			}
			afterLastIndexCellProperties.setProperty(propertyName, value);
		}
	}

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Column where whole-row mappings begin: the first column past the cell block.
	 */
	public int getStartX() {
		return getColumnCount();
	}

	/**
	 * Row where whole-column mappings begin: the first row past the cell block.
	 */
	public int getStartY() {
		return getRowCount();
	}

	@Override
	public Set<Entry<Point, MappingProperties>> getCellEntries() {
		// The HashMap's live entry set, not a copy.
		return cellMappings.entrySet();
	}
	
	public Set<Point> getCells() {
		return cellMappings.keySet();
	}

	@Override
	public void setRowProperty(int row, String propertyName, Object value) {
		setMappedProperty(rowMappings, row, propertyName, value);
	}
	
	@Override
	public void setRowProperties(int row, MappingProperties props) {
		// Stored as given, with no copy; null is allowed and expand skips it.
		rowMappings.put(row, props);
	}

	@Override
	public MappingProperties getRowProperties(int row) {
		return rowMappings.get(row);
	}

	@Override
	public Set<Entry<Integer, MappingProperties>> getRowEntries() {
		return rowMappings.entrySet();
	}

	@Override
	public void setColumnProperty(int column, String propertyName, Object value) {
		setMappedProperty(columnMappings, column, propertyName, value);
	}
	
	@Override
	public void setColumnProperties(int column, MappingProperties props) {
		columnMappings.put(column, props);
	}

	@Override
	public MappingProperties getColumnProperties(int column) {
		return columnMappings.get(column);
	}
	
	@Override
	public Set<Entry<Integer, MappingProperties>> getColumnEntries() {
		return columnMappings.entrySet();
	}

	@Override
	public MappingProperties getDefaultProperties() {
		return defaultMappings;
	}
	
}
