package com.tordarel.gui.editors.spreadsheet.viewer;

import org.eclipse.swt.graphics.Point;

/**
 * Object providing information about visual arrangement and positioning of cells.
 */
public interface CellLocator {

	/**
	 * Finds field record position given coordinates relative to the visual element.
	 * 
	 * @return field record position, or <code>null</code> if there is no field at the specified point
	 */
	public CellFooter findCellIndex(Point point);
	
	/**
	 * Checks whether the given position represents an element.
	 * 
	 * @return <code>true</code> if the position is valid, <code>false</code> otherwise
	 */
	public boolean isValidIndex(int index);
	
}
