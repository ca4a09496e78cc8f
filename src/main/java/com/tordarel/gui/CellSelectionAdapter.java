/*
 * Adapts a spreadsheet viewer's grid to the cell-selection interface, reading every answer live
 * from the viewer reached through a host object. It also turns a list of cells into a reference
 * string: toReferenceString sorts the cells row by row and groups each row into horizontal runs.
 * mergeSquares joins runs with matching column spans in consecutive rows into rectangles, and
 * appendSquares writes them out.
 */
package com.tordarel.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetHostImpl;
import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetHost;
import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetViewer;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;

public class CellSelectionAdapter implements CellSelectionProvider {
	
	/**
	 * Host through which the viewer is looked up on every call, so the adapter follows whatever
	 * viewer the host currently returns.
	 */
	private SpreadsheetHost viewerProvider;
	
    public CellSelectionAdapter(SpreadsheetViewer spreadsheetViewer) {
    	this.viewerProvider = new SpreadsheetHostImpl(spreadsheetViewer);
    }
    
    public CellSelectionAdapter(SpreadsheetHost spreadsheetViewerProvider) {
    	this.viewerProvider = spreadsheetViewerProvider;
    }
    
	@Override
	public List<Point> getSelectedCells() {
		Point[] selection = viewerProvider.getSpreadsheetViewer().getGrid().getCellSelection();
		Arrays.sort(selection, new Comparator<Point>() {

			@Override
			public int compare(Point p1, Point p2) {
				int yDiff = p1.y - p2.y;
				if (yDiff != 0) {
					return yDiff;
				}
				return p1.x - p2.x;
			}
		});
		return Arrays.asList(selection);
	}

	@Override
	public boolean isSelected(Point cell) {
		return viewerProvider.getSpreadsheetViewer().getGrid().isCellSelected(cell);
	}

	@Override
	public int getSelectionCount() {
		return viewerProvider.getSpreadsheetViewer().getGrid().getCellSelection().length;
	}

	@Override
	public BitSet getRowSelection() {
		return viewerProvider.getSpreadsheetViewer().getSelectedRows();
	}

	@Override
	public BitSet getColumnSelection() {
		return viewerProvider.getSpreadsheetViewer().getSelectedColumns();
	}
	
	@Override
	public BitSet getFixedRows() {
		return viewerProvider.getSpreadsheetViewer().getPreviousSelectedRows();
	}

	@Override
	public BitSet getFixedColumns() {
		return viewerProvider.getSpreadsheetViewer().getPreviousSelectedColumns();
	}
	
	@Override
	public boolean isSelectionActive() {
		if (viewerProvider.getSpreadsheetViewer() != null) {
			return viewerProvider.getSpreadsheetViewer().getGrid().getSelectionCount() == 0;
		} else {
			return true;
		}
	}
	
	@Override
	public Point getFocusCell() {
		if (viewerProvider.getSpreadsheetViewer() != null) {
			return viewerProvider.getSpreadsheetViewer().getFocusCell();
		} else {
			return null;
		}
	}
	
	@Override
	public void addSelectionListener(SelectionListener listener) {
		viewerProvider.addCellSelectionListener(listener);
	}
	
	/**
	 * Turns cells into comma-separated rectangular ranges. Cells (0,0),(1,0),(0,1),(1,1) make one
	 * square (0,0)-(1,1), written as ref(0)+"1:"+ref(1)+"2" because rows are 1-based. cells must
	 * be sortable in place; no cells give an empty string. Duplicate cells are ignored.
	 */
	public static String toReferenceString(List<Point> cells, BitSet selectedRows) {
		if (cells.isEmpty()) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		// Row-major order lets one pass build runs left to right within a row and rows top to
		// bottom.
		Collections.sort(cells, POINT_COMPARATOR);
		
		LinkedList<Point[]> squares = new LinkedList<Point[]>();
		List<Point[]> cellRow = new ArrayList<Point[]>();
		
		Point point = cells.get(0);
		int x, y, lastX, lastY;
		lastX = point.x;
		lastY = point.y;
		// Current run as {start, end}; both begin at the first cell, and end.x grows while cells
		// stay adjacent.
		Point[] cellRange = new Point[] { new Point(lastX, lastY), new Point(lastX, lastY) }; 

		for (int i=1; i<cells.size(); i++) {
			point = cells.get(i);
			x = point.x;
			y = point.y;
			
			// Same row: an adjacent cell extends the run, a gap closes it and opens a new one, and
			// a repeated x (a duplicate cell) changes nothing.
			if (y == lastY) {
				if (x == lastX + 1 && y == cellRange[1].y) {
					cellRange[1].x = x;
				} else if (x > lastX + 1) {
					cellRow.add(cellRange);
					cellRange = new Point[] { new Point(x, y), new Point(x, y) };
				}
			} else {
				// On a new row, the last run is closed and the finished row is merged into the
				// rectangles before starting over.
				cellRow.add(cellRange);
				squares = mergeSquares(squares, cellRow);
				cellRow.clear();
				cellRange = new Point[] { new Point(x, y), new Point(x, y) };
			}
			
			lastX = x;
			lastY = y;
		}

		cellRow.add(cellRange);
		squares = mergeSquares(squares, cellRow);
		
		appendSquares(result, squares);
		return result.toString();
	}

	/**
	 * Walks the row's runs and the rectangles together by starting column. Rectangles that start
	 * earlier are carried over unchanged. A run with the same column span that begins one row
	 * below a rectangle's bottom extends that rectangle downward in place, and any other run
	 * becomes a new rectangle. Example: rectangle (0,0)-(1,0) and run (0,1)-(1,1) give
	 * (0,0)-(1,1).
	 */
	private static LinkedList<Point[]> mergeSquares(LinkedList<Point[]> squares, List<Point[]> cellRow) {
		LinkedList<Point[]> newSquares = new LinkedList<Point[]>();
		for (Point[] cellGroup : cellRow) {
			while (true) {
				Point[] square = squares.peek();
				if (square == null) {
					newSquares.add(cellGroup);
					break;
				} else if (cellGroup[0].x < square[0].x) {
					newSquares.add(cellGroup);
					break;
				} else if (cellGroup[0].x == square[0].x && cellGroup[1].x == square[1].x && cellGroup[0].y == square[1].y + 1) {
					square[1].y++;
					break;
				} else {
					newSquares.add(squares.pop());
				}
			}
		}
		newSquares.addAll(squares);
		return newSquares;
	}

	/**
	 * Writes each rectangle as its top-left reference, plus ":" and the bottom-right reference
	 * unless both corners are the same cell, then drops the trailing comma.
	 */
	private static void appendSquares(StringBuilder sb, List<Point[]> squares) {
		for (Point[] square : squares) {
			sb.append(SpreadsheetUtils.getColumnReference(square[0].x))
				.append(square[0].y + 1);
			if (!square[0].equals(square[1])) {
				sb.append(":").
				append(SpreadsheetUtils.getColumnReference(square[1].x))
				.append(square[1].y + 1);
			}
			sb.append(",");
		}
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
	}
	
	public String toSelectionString() {
		return toReferenceString(getSelectedCells(), getRowSelection());
	}
	
	public static class PointComparator implements Comparator<Point> {

		@Override
		public int compare(Point a, Point b) {
			// Orders by row, then column; any later point yields 1 rather than a difference.
			int yDiff = a.y - b.y;
			int xDiff = a.x - b.x;
			if (yDiff < 0) {
				return yDiff;
			} else if (yDiff == 0 && xDiff < 0) {
				return xDiff;
			} else if (yDiff == 0 && xDiff == 0) {
				return 0;
			} else {
				return 1;
			}
		}
	};
	
	private static final PointComparator POINT_COMPARATOR = new PointComparator();
}
