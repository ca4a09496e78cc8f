/*
 * Converts between sheet coordinates and record-relative ones. Vertical layouts keep x as the
 * column and y as the row, while horizontal layouts swap them. Instance methods pass whether this
 * is VERTICAL to the static helpers.
 */
package com.tordarel.gui.editors.spreadsheet.properties;

import org.eclipse.swt.graphics.Point;

public enum Orientation {
	VERTICAL("Vertical"), // records going downwards vertically
	HORIZONTAL("Horizontal"); // records going rightwards horizontally
	
	private String label;

	private Orientation(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
	
	public int getRow(int col, int row) {
		return getRow(col, row, this == VERTICAL);
	}
	
	public int getColumn(int col, int row) {
		return getColumn(col, row, this == VERTICAL);
	}
	
	public int getRow(Point point) {
		return getRow(point, this == VERTICAL);
	}
	
	public void setRow(Point point, int row) {
		setRow(point, row, this == VERTICAL);
	}

	public int getColumn(Point point) {
		return getColumn(point, this == VERTICAL);
	}

	public Point getPoint(int col, int row) {
		return getPoint(col, row, this == VERTICAL);
	}

	
	public static int getRow(int col, int row, boolean verticalReading) {
		// In horizontal reading the row comes from the column argument, so HORIZONTAL.getRow(4, 7)
		// returns 4.
		return verticalReading ? row : col;
	}
	
	/**
	 * Changes the given point in place.
	 */
	public static void setRow(Point point, int row, boolean verticalReading) {
		if (verticalReading) {
			point.y = row;
		} else {
			point.x = row;
		}
	}
	
	public static int getColumn(int col, int row, boolean verticalReading) {
		return verticalReading ? col : row;
	}
	
	public static int getRow(Point point, boolean verticalReading) {
		return verticalReading ? point.y : point.x;
	}

	public static int getColumn(Point point, boolean verticalReading) {
		return verticalReading ? point.x : point.y;
	}

	public static Point getPoint(int col, int row, boolean verticalReading) {
		// The swap is its own inverse, so the same call converts in both directions;
		// HORIZONTAL.getPoint(2, 5) gives Point(5, 2).
		return verticalReading ? new Point(col, row) : new Point (row, col);
	}

	
}
