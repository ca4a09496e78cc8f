package com.tordarel.gui.editors.spreadsheet.viewer;

import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetViewer.CellHighlight;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

/**
 * Paints the highlight the viewer's highlight provider gives a spreadsheet cell: its background
 * (the selection background when the cell's row is selected) and an optional frame.
 */
public class SpreadsheetCellRenderer implements Listener {

	private final SpreadsheetViewer viewer;

	public SpreadsheetCellRenderer(SpreadsheetViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void handleEvent(Event event) {
		if (viewer.getCellHighlightProvider() == null || !(event.item instanceof TableItem)) {
			return;
		}
		TableItem item = (TableItem) event.item;
		CellHighlight highlight = viewer.getCellHighlightProvider().getHighlight(item.getParent().indexOf(item), event.index);
		if (highlight == null) {
			return;
		}
		GC gc = event.gc;
		Rectangle bounds = item.getBounds(event.index);
		Color background = (event.detail & SWT.SELECTED) != 0 ? highlight.getSelectionBackground() : highlight.getBackground();
		if (background != null) {
			gc.setBackground(background);
			gc.fillRectangle(bounds);
			gc.drawText(item.getText(event.index), bounds.x + 2, bounds.y + 1, true);
		}
		if (highlight.isFramed()) {
			gc.drawRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
		}
	}

}
