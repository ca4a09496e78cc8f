/*
 * Handles table paint events cell by cell. For a TableItem cell it asks the viewer's highlight
 * provider for a CellHighlight and paints it, then asks the footer provider for a CellFooter at
 * (column, row) and draws the footer's image and text at the bottom of the cell. Either provider
 * may be null, and painting then skips that part.
 */
package com.tordarel.gui.editors.spreadsheet.viewer;

import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetViewer.CellHighlight;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

/**
 * Paints the highlight the viewer's highlight provider gives a spreadsheet cell: its background
 * (the selection background when the cell's row is selected) and an optional frame; and the footer
 * the viewer's footer provider gives the cell (its image and text) in the bottom FOOTER_HEIGHT pixels.
 */
public class SpreadsheetCellRenderer implements Listener {

	private final SpreadsheetViewer viewer;

	public SpreadsheetCellRenderer(SpreadsheetViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void handleEvent(Event event) {
		if (!(event.item instanceof TableItem)) {
			return;
		}
		TableItem item = (TableItem) event.item;
		GC gc = event.gc;
		Rectangle bounds = item.getBounds(event.index);
		// The row is the item's position in its table, and event.index is the column.
		CellHighlight highlight = viewer.getCellHighlightProvider() == null ? null : viewer.getCellHighlightProvider().getHighlight(item.getParent().indexOf(item), event.index);
		if (highlight != null) {
			paintHighlight(event, item, gc, bounds, highlight);
		}
		int row = item.getParent().indexOf(item);
		CellLocator footers = viewer.getCellFooterProvider();
		// The footer is looked up with x as the column and y as the row; isValidIndex checks the
		// row before the lookup.
		CellFooter footer = footers == null || !footers.isValidIndex(row) ? null : footers.findCellIndex(new Point(event.index, row));
		if (footer != null) {
			// The footer starts 2 pixels in from the left and FOOTER_HEIGHT pixels above the
			// cell's bottom edge. If FOOTER_HEIGHT were 20, a cell at y 40 with height 60 would
			// put the footer's top at 80 and the image and text at 82.
			int x = bounds.x + 2, y = bounds.y + bounds.height - SpreadsheetViewer.FOOTER_HEIGHT;
			if (footer.getImage() != null) {
				gc.drawImage(footer.getImage(), x, y + 2);
				// The text moves past the image's width plus a 2-pixel gap.
				x += footer.getImage().getBounds().width + 2;
			}
			Font font = gc.getFont();
			// The italic font is built from the name and height of the current font's first
			// FontData. It is created for each paint and disposed below after the original font is
			// restored, because an SWT font holds a system resource.
			Font italic = footer.isItalic() ? new Font(gc.getDevice(), font.getFontData()[0].getName(), font.getFontData()[0].getHeight(), SWT.ITALIC) : null;
			if (italic != null) gc.setFont(italic);
			gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_DARK_BLUE));
			// A null text is drawn as an empty string, and the transparent drawing leaves the
			// highlight background visible.
			gc.drawText(footer.getText() == null ? "" : footer.getText(), x, y + 2, true);
			if (italic != null) {
				gc.setFont(font);
				italic.dispose();
			}
		}
	}

	private void paintHighlight(Event event, TableItem item, GC gc, Rectangle bounds, CellHighlight highlight) {
		// The selection background is used when the paint event marks the cell selected. A null
		// colour leaves the default background and text untouched.
		Color background = (event.detail & SWT.SELECTED) != 0 ? highlight.getSelectionBackground() : highlight.getBackground();
		if (background != null) {
			gc.setBackground(background);
			gc.fillRectangle(bounds);
			// Filling the rectangle covers the cell's text, so the text is drawn again over the
			// new background.
			gc.drawText(item.getText(event.index), bounds.x + 2, bounds.y + 1, true);
		}
		if (highlight.isFramed()) {
			// Subtracting one from the width and height keeps the frame inside the cell's bounds.
			gc.drawRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
		}
	}

}
