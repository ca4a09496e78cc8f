// Stand-in for Nebula's Grid (not served on Maven Central): SWT's own Table does the work, this adds
// cell selection, a focus cell and per-column cell renderers. SWT's table draws no row header and no merged cells.
package org.eclipse.nebula.widgets.grid;

import java.util.LinkedHashSet;
import java.util.Set;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class Grid extends Table {
	private final Set<Point> cells = new LinkedHashSet<Point>();
	private int focusRow = -1, focusColumn = -1;
	private boolean cellSelectionEnabled;

	public Grid(Composite parent, int style) {
		super(parent, style);
		addListener(SWT.MouseDown, e -> {
			Point cell = cellSelectionEnabled ? getCell(new Point(e.x, e.y)) : null;
			if (cell == null) return;
			if ((e.stateMask & SWT.MOD1) == 0) cells.clear();
			selectCell(cell);
			focusColumn = cell.x;
			focusRow = cell.y;
		});
		addListener(SWT.EraseItem, e -> {
			if (isCellSelected(new Point(e.index, indexOf((TableItem) e.item)))) {
				e.gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
				e.gc.fillRectangle(e.x, e.y, e.width, e.height);
				e.detail &= ~(SWT.BACKGROUND | SWT.SELECTED);
			}
		});
		addListener(SWT.PaintItem, e -> {
			Listener renderer = e.index < getColumnCount() ? getColumn(e.index).renderer : null;
			if (renderer != null) renderer.handleEvent(e);
		});
	}

	@Override
	protected void checkSubclass() {
	}

	public void setCellSelectionEnabled(boolean enabled) {
		cellSelectionEnabled = enabled;
	}

	public void setRowHeaderVisible(boolean visible) {
	}

	public int getRowHeaderWidth() {
		return 0;
	}

	/** Redraws; SWT's table keeps no hover state of its own to refresh. */
	public void refreshHoverState() {
		redraw();
	}

	/** SWT's table computes its scroll bars itself. */
	protected void setScrollValuesObsolete() {
	}

	@Override
	public GridItem getItem(int index) {
		return (GridItem) super.getItem(index);
	}

	@Override
	public GridItem getItem(Point point) {
		return (GridItem) super.getItem(point);
	}

	@Override
	public GridColumn getColumn(int index) {
		return (GridColumn) super.getColumn(index);
	}

	/** The column under the x coordinate (header or body), null past the last column. */
	public GridColumn getColumn(Point point) {
		ScrollBar bar = getHorizontalBar();
		int x = bar == null ? 0 : -bar.getSelection();
		for (int i : getColumnOrder()) {
			x += getColumn(i).getWidth();
			if (point.x < x) return getColumn(i);
		}
		return null;
	}

	/** The cell (column, row) under the point, null if none. */
	public Point getCell(Point point) {
		for (int row = getTopIndex(); row < getItemCount() && getItem(row).getBounds().y <= point.y; row++) {
			for (int col = 0; col < getColumnCount(); col++) {
				if (getItem(row).getBounds(col).contains(point)) return new Point(col, row);
			}
		}
		return null;
	}

	public void selectCell(Point cell) {
		cells.add(cell);
		redraw();
	}

	public void selectCells(Point[] cells) {
		for (Point cell : cells) selectCell(cell);
	}

	public void deselectCell(Point cell) {
		cells.remove(cell);
		redraw();
	}

	public void deselectCells(Point[] cells) {
		for (Point cell : cells) deselectCell(cell);
	}

	public boolean isCellSelected(Point cell) {
		return cells.contains(cell);
	}

	public void selectAllCells() {
		for (int row = 0; row < getItemCount(); row++) {
			for (int col = 0; col < getColumnCount(); col++) cells.add(new Point(col, row));
		}
		redraw();
	}

	public void deselectAllCells() {
		cells.clear();
		redraw();
	}

	@Override
	public void deselectAll() {
		super.deselectAll();
		deselectAllCells();
	}

	/** With cell selection on: the rows that hold selected cells. */
	@Override
	public int[] getSelectionIndices() {
		return cellSelectionEnabled ? cells.stream().mapToInt(c -> c.y).distinct().sorted().toArray() : super.getSelectionIndices();
	}

	@Override
	public int getSelectionCount() {
		return getSelectionIndices().length;
	}

	public Point[] getCellSelection() {
		return cells.toArray(new Point[cells.size()]);
	}

	public void setFocusItem(GridItem item) {
		focusRow = indexOf(item);
		showItem(item);
	}

	public void setFocusColumn(GridColumn column) {
		focusColumn = indexOf(column);
		showColumn(column);
	}

	public Point getFocusCell() {
		return new Point(focusColumn, focusRow);
	}
}
