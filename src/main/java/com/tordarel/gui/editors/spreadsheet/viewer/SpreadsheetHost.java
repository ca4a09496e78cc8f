package com.tordarel.gui.editors.spreadsheet.viewer;

import org.eclipse.swt.events.SelectionListener;

/**
 * Holder of the spreadsheet viewer currently shown, and of the listeners to its cell selection.
 */
public interface SpreadsheetHost {

	public SpreadsheetViewer getSpreadsheetViewer();

	/**
	 * The listener receives cell selection events of the spreadsheet viewer currently shown.
	 */
	public void addCellSelectionListener(SelectionListener listener);

}
