package com.tordarel.gui;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.Point;

/**
 * Read-only view of the stored mapping for cells, rows and columns. getCellProperties may return
 * null for a cell with nothing stored.
 */
public interface CellPropertiesMapping {

	/**
	 * Returns configuration for a particular cell (i.e. record field).
	 * @param cell
	 */
	public MappingProperties getCellProperties(Point cell);
	
	/**
	 * @return a collection of all {@link Point}s with specified properties.
	 */
	public Collection<Point> getCells();

	/**
	 * Provides properties for given row.
	 * @param row
	 */
	public MappingProperties getRowProperties(int row);
	
	/**
	 * Provides properties for given column.
	 * @param col
	 */
	public MappingProperties getColumnProperties(int col);
	
	/**
	 * Provides a set of pairs (row number and row properties)
	 * for every row that contains some mapping definition.
	 */
	public Set<Map.Entry<java.lang.Integer, MappingProperties>> getRowEntries();	
	
	/**
	 * Provides a set of pairs (column number and column properties)
	 * for every column that contains some mapping definition.
	 */
	public Set<Map.Entry<java.lang.Integer, MappingProperties>> getColumnEntries();	
}
