/*
 * Supplies tooltip text for one column of a given row element.
 */
package com.tordarel.gui.jface;

public interface ColumnToolTipProvider {

	public String getColumnToolTipText(Object element, int columnIndex);

}
