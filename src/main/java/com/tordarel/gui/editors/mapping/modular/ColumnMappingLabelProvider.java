package com.tordarel.gui.editors.mapping.modular;

import org.eclipse.swt.graphics.Font;

/**
 * A multicolumn label provider interface.
 * 
 *
 */
public interface ColumnMappingLabelProvider extends MappingLabelProvider {

	/**
	 * Returns the text for given column.
	 * 
	 * @param element
	 * @param columnIndex
	 * @return
	 */
	public String getColumnText(Object element, int columnIndex);
	
	/**
	 * Returns the font for given column.
	 * 
	 * @param element
	 * @param columnIndex
	 * @return
	 */
	public Font getColumnFont(Object element, int columnIndex);
}
