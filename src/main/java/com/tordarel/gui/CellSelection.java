package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetViewer;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Point;

/**
 * Snapshot of a spreadsheet selection: the selected cells and the wholly selected rows and columns.
 * It is what a cell drag carries to the drop side.
 */
public class CellSelection {

	private final List<Point> cells;
	private final BitSet rows;
	private final BitSet columns;

	public CellSelection(List<Point> cells, BitSet rows, BitSet columns) {
		// Cells are copied, so extending this selection never touches the caller's list. The row
		// and column bit sets are shared as given.
		this.cells = new ArrayList<Point>(cells);
		this.rows = rows;
		this.columns = columns;
	}

	public List<Point> getCells() {
		return cells;
	}

	public BitSet getRows() {
		return rows;
	}

	public BitSet getColumns() {
		return columns;
	}

	/**
	 * Adds the cells of the wholly selected rows and columns (within the loaded data of the viewer) to the cells.
	 * @param firstOnly only the first cell of each selected column (row 0) and of each selected row (column 0)
	 */
	public void extendSelection(SpreadsheetViewer viewer, boolean firstOnly) {
		// The bounds are exclusive. With firstOnly they are 1, so only row 0 of each selected
		// column and column 0 of each selected row are added.
		int lastRow = firstOnly ? 1 : viewer.getLastLoadedRow();
		int lastColumn = firstOnly ? 1 : viewer.getColumnCount();
		for (int x = columns.nextSetBit(0); x >= 0; x = columns.nextSetBit(x + 1)) {
			for (int y = 0; y < lastRow; y++) {
				addCell(new Point(x, y));
			}
		}
		for (int y = rows.nextSetBit(0); y >= 0; y = rows.nextSetBit(y + 1)) {
			for (int x = 0; x < lastColumn; x++) {
				addCell(new Point(x, y));
			}
		}
		Collections.sort(cells, new CellSelectionAdapter.PointComparator());
	}

	private void addCell(Point cell) {
		// Point equality is by coordinates, so a cell in both a selected row and a selected column
		// is added once. The check is linear, so large selections grow quadratically.
		if (!cells.contains(cell)) {
			cells.add(cell);
		}
	}
}
