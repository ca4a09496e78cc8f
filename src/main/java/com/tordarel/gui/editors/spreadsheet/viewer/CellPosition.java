package com.tordarel.gui.editors.spreadsheet.viewer;

import org.eclipse.swt.graphics.Point;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;

/**
 * Zero-based cell coordinates; the constructors and setters reject negative values, and the
 * no-argument constructor leaves both at zero.
 */
public class CellPosition {

	private int row;
	private int column;
	
	public CellPosition() {
	}
	
	public CellPosition(int row, int column) {
		if ((row < 0) || (column < 0))
			throw new IllegalArgumentException();
		this.row = row;
		this.column = column;
	}
	
	public int getRow() {
		return row;
	}
	
	public void setRow(int row) {
		if (row < 0)
			throw new IllegalArgumentException();
		this.row = row;
	}
	
	public int getColumn() {
		return column;
	}
	
	public void setColumn(int column) {
		if (column < 0)
			throw new IllegalArgumentException();
		this.column = column;
	}
	
	/**
	 * SWT Point carries x then y, so the column becomes x and the row becomes y.
	 */
	public Point toPoint() {
		return new Point(column, row);
	}
	
	/**
	 * Returns the row reference for the position in Excel format.
	 * Rows in Excel are numbered starting from 1.
	 */
	public String getRowReference() {
		// Row 0 becomes "1" and row 9 becomes "10".
		return String.valueOf(row + 1);
	}

	/**
	 * Returns the column reference for the position in Excel format.
	 * Columns in Excel are labeled A .. Z, AA .. AZ, ...
	 */
	public String getColumnReference() {
		return SpreadsheetUtils.getColumnReference(column);
	}
	
	/**
	 * Returns row and column references for the position.
	 * @see #getRowReference()
	 * @see #getColumnReference()
	 * 
	 * @return array of length 2,
	 * 		with row reference in [0] and column reference in [1]
	 */
	public String[] getReferences() {
		return new String[] {getRowReference(), getColumnReference()};
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + column;
		// Uses "+=" rather than "=", so the row term is added onto the running result; equal
		// positions still hash equally, which is all equals needs.
		result += prime * result + row;
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CellPosition))
			return false;
		CellPosition other = (CellPosition) obj;
		if (column != other.column)
			return false;
		if (row != other.row)
			return false;
		return true;
	}
	
}
