package com.tordarel.gui;

import java.util.BitSet;
import java.util.List;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;

public interface CellSelectionProvider {

	/**
	 * @return a list of selected cells. The cells are given by their coordinates
	 *         as represented by {@link Point}.
	 */
	List<Point> getSelectedCells();

	/**
	 * Tells whether the cell at the given coordinates is part of the current selection.
	 */
	boolean isSelected(Point cell);

	int getSelectionCount();

	/**
	 * @return a {@link BitSet} representing selection on a row scale. If the <code>n</code>-th
	 *         row is selected, the <code>n</code>-th bit is set.
	 */
	BitSet getRowSelection();

	/**
	 * @return a {@link BitSet} representing selection on a column scale. If the <code>n</code>-th
	 *         column is selected, the <code>n</code>-th bit is set.
	 */
	BitSet getColumnSelection();

	/**
	 * @return The set of indices of rows that are fixed (i.e. they stay in place when scrolling).
	 */
	BitSet getFixedRows();

	/**
	 * @return The set of indices of columns that are fixed (i.e. they stay in place when scrolling).
	 */
	BitSet getFixedColumns();

	boolean isSelectionActive();

	/**
	 * The cell holding focus; it may be null, which callers treat as no focus.
	 */
	Point getFocusCell();
	
	/**
	 * Listeners are told when the selection changes.
	 */
	void addSelectionListener(SelectionListener listener);
}
