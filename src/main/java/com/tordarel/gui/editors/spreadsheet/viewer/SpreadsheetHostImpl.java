/*
 * Hosts one fixed SpreadsheetViewer: it returns that same viewer each time and registers cell
 * selection listeners directly on its grid.
 */
package com.tordarel.gui.editors.spreadsheet.viewer;

import org.eclipse.swt.events.SelectionListener;

/**
 * A simple host for a single SpreadsheetViewer.
 * 
 * 
 */
public class SpreadsheetHostImpl implements SpreadsheetHost {

	private SpreadsheetViewer viewer;

	public SpreadsheetHostImpl(SpreadsheetViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public SpreadsheetViewer getSpreadsheetViewer() {
		return viewer;
	}

	@Override
	public void addCellSelectionListener(SelectionListener listener) {
		// The grid is looked up on each call, so the listener goes to whichever grid the viewer
		// holds at that moment.
		viewer.getGrid().addSelectionListener(listener);
	}

}
