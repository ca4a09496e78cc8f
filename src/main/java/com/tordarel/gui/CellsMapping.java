/*
 * Adds write access to CellPropertiesMapping: properties can be set per cell, row or column, one
 * by one or as a whole set, next to the sheet's size, the stored cell entries and the default
 * properties.
 */
package com.tordarel.gui;

import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.Point;

/**
 * The editable mapping of a sheet: properties stored per cell, row and column, plus the defaults.
 */
public interface CellsMapping extends CellPropertiesMapping {

	public void setCellProperties(Point cell, MappingProperties mappingProperties);

	public void setCellProperty(Point cell, String propertyName, Object value);

	public int getColumnCount();

	public int getRowCount();

	/**
	 * As in CellSelection, a cell Point holds the column in x and the row in y.
	 */
	public Set<Map.Entry<Point, MappingProperties>> getCellEntries();

	public void setRowProperty(int row, String propertyName, Object value);

	public void setRowProperties(int row, MappingProperties props);

	public void setColumnProperty(int column, String propertyName, Object value);

	public void setColumnProperties(int column, MappingProperties props);

	public MappingProperties getDefaultProperties();
}
