package com.tordarel.gui.editors.spreadsheet.viewer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One spreadsheet row: its index in the sheet and its cells in column order.
 */
public class Row implements Iterable<Cell> {

	/**
	 * This is the row's index in the sheet, not its position in any list. It is set apart from the
	 * cells.
	 */
	private int rowIndex;
	private final List<Cell> cells = new ArrayList<Cell>();

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public void addCell(Cell cell) {
		cells.add(cell);
	}

	/**
	 * The cell in the given column, or null when the row has fewer cells.
	 */
	public Cell getCell(int column) {
		// A negative column, or one past the last cell, gives null rather than an exception, so
		// short rows can be read by column.
		return column >= 0 && column < cells.size() ? cells.get(column) : null;
	}

	public int getCellCount() {
		return cells.size();
	}

	@Override
	public Iterator<Cell> iterator() {
		return cells.iterator();
	}

}
