// Stand-in for Nebula's Grid (not served on Maven Central): SWT's own Table does the work, this adds
// cell selection, a focus cell, per-column cell renderers, a row header (the table's last column, shown first and left
// out of the column count: a click on it selects the row, on its header the whole sheet) and cells spanning rows and columns
// (drawn with the spanning cell's text). The grid draws the cells' text itself, at the top of the row.
package org.eclipse.nebula.widgets.grid;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class Grid extends Table {
	private static final int ROW_HEADER_WIDTH = 40;
	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
	private final Set<Point> cells = new LinkedHashSet<Point>();
	private int focusRow = -1, focusColumn = -1;
	private boolean cellSelectionEnabled, measuring;
	private final TableColumn rowHeader;
	/** Rows holding a cell that spans others. */
	final Set<GridItem> spanning = new LinkedHashSet<GridItem>();

	public Grid(Composite parent, int style) {
		super(parent, style);
		rowHeader = new TableColumn(this, SWT.NONE, 0);
		rowHeader.setResizable(false);
		// A click on the table's header comes as its column's selection, not as MouseDown: the corner's is handed on as a click there (y < 0).
		rowHeader.addListener(SWT.Selection, e -> {
			Event corner = new Event();
			corner.button = 1;
			corner.y = -1;
			notifyListeners(SWT.MouseDown, corner);
			notifyListeners(SWT.MouseUp, corner);
			notifyListeners(SWT.Selection, new Event());
		});
		addListener(SWT.MouseDown, e -> {
			if (cellSelectionEnabled && e.x <= getRowHeaderWidth()) {
				selectRowsFromHeader(e);
				return;
			}
			Point cell = cellSelectionEnabled ? getCell(new Point(e.x, e.y)) : null;
			if (cell == null) return;
			if ((e.stateMask & SWT.MOD1) == 0) cells.clear();
			selectCell(cell);
			focusColumn = cell.x;
			focusRow = cell.y;
		});
		addListener(SWT.MeasureItem, e -> {
			if (measuring || !(e.item instanceof GridItem)) return;
			measuring = true;
			try {
				e.height = Math.max(e.height, ((GridItem) e.item).getHeight());
			} finally {
				measuring = false;
			}
		});
		addListener(SWT.EraseItem, e -> {
			if (e.index == getColumnCount()) {
				e.gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				e.gc.fillRectangle(e.x, e.y, e.width, e.height);
				e.detail &= ~(SWT.BACKGROUND | SWT.SELECTED | SWT.FOREGROUND);
				return;
			}
			e.detail &= ~SWT.FOREGROUND;
			if (isCellSelected(new Point(e.index, indexOf((TableItem) e.item)))) {
				e.gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
				e.gc.fillRectangle(e.x, e.y, e.width, e.height);
				e.detail &= ~(SWT.BACKGROUND | SWT.SELECTED);
			}
		});
		addListener(SWT.PaintItem, e -> {
			GridItem item = (GridItem) e.item;
			if (e.index == getColumnCount()) {
				String number = String.valueOf(indexOf(item) + 1);
				Rectangle b = item.getBounds(e.index);
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
				e.gc.drawText(number, b.x + (b.width - e.gc.textExtent(number).x) / 2, b.y + 1, true);
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
				e.gc.drawLine(b.x + b.width - 1, b.y, b.x + b.width - 1, b.y + b.height - 1);
				return;
			}
			drawText(e.gc, item, e.index);
			Listener renderer = e.index < getColumnCount() ? getColumn(e.index).renderer : null;
			if (renderer != null) renderer.handleEvent(e);
		});
	}

	/** The cell's own text, or the part of the spanning cell's text that falls into it. */
	private void drawText(GC gc, GridItem item, int column) {
		int row = indexOf(item);
		Rectangle bounds = item.getBounds(column);
		for (GridItem origin : spanning) {
			int originRow = origin.isDisposed() ? -1 : indexOf(origin);
			for (Map.Entry<Integer, Point> span : originRow < 0 ? Collections.<Integer, Point>emptyMap().entrySet() : origin.spans.entrySet()) {
				int c = span.getKey();
				if (column < c || column > c + span.getValue().x || row < originRow || row > originRow + span.getValue().y) continue;
				Rectangle at = origin.getBounds(c);
				Rectangle clip = gc.getClipping();
				gc.setClipping(bounds.intersection(clip));
				gc.drawText(origin.getText(c), at.x + 2, at.y + 1, true);
				gc.setClipping(clip);
				return;
			}
		}
		gc.drawText(item.getText(column), bounds.x + 2, bounds.y + 1, true);
	}

	/** A click on the row header selects the row's cells (a range from the last one with SHIFT, toggled with MOD1); on the corner, all cells. */
	private void selectRowsFromHeader(Event e) {
		if (e.y <= getHeaderHeight()) {
			selectAllCells();
			return;
		}
		TableItem item = getItem(new Point(getRowHeaderWidth() + 1, e.y));
		if (item == null) return;
		int row = indexOf(item);
		boolean range = (e.stateMask & SWT.SHIFT) != 0 && focusRow >= 0, toggle = (e.stateMask & SWT.MOD1) != 0;
		boolean select = !toggle || !isCellSelected(new Point(0, row));
		if (!range && !toggle) cells.clear();
		for (int r = range ? Math.min(focusRow, row) : row; r <= (range ? Math.max(focusRow, row) : row); r++) {
			for (int col = 0; col < getColumnCount(); col++) {
				if (select) cells.add(new Point(col, r));
				else cells.remove(new Point(col, r));
			}
		}
		if (!range) focusRow = row;
		redraw();
	}

	/**
	 * Empty so that SWT allows Table to be subclassed outside its own package; SWT's check would
	 * throw ERROR_INVALID_SUBCLASS.
	 */
	@Override
	protected void checkSubclass() {
	}

	public void setCellSelectionEnabled(boolean enabled) {
		cellSelectionEnabled = enabled;
	}

	public void setRowHeaderVisible(boolean visible) {
		rowHeader.setWidth(visible ? ROW_HEADER_WIDTH : 0);
	}

	/** The visible width of the row header (it scrolls with the columns). */
	public int getRowHeaderWidth() {
		ScrollBar bar = getHorizontalBar();
		return Math.max(0, rowHeader.getWidth() - (bar == null ? 0 : bar.getSelection()));
	}

	/** Redraws; SWT's table keeps no hover state of its own to refresh. */
	public void refreshHoverState() {
		redraw();
	}

	/** SWT's table computes its scroll bars itself. */
	protected void setScrollValuesObsolete() {
	}

	/** As Nebula's grid: 0 while the grid shows no rows (GTK's table answers its last added row then). */
	@Override
	public int getTopIndex() {
		return getClientArea().height > 0 ? super.getTopIndex() : 0;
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

	/** The columns but the row header; SWT's own table code, which sizes its arrays by the count, gets them all. */
	@Override
	public int getColumnCount() {
		return super.getColumnCount() - (calledBySwt() ? 0 : 1);
	}

	/** 0: SWT's table counts y from its first row and keeps its header above that (y < 0), where Nebula's grid counts from the top of its header; SWT's own code gets the height. */
	@Override
	public int getHeaderHeight() {
		return calledBySwt() ? super.getHeaderHeight() : 0;
	}

	/** Whether the caller of the method calling this is SWT's own table code. */
	private static boolean calledBySwt() {
		return WALKER.walk(s -> s.skip(2).findFirst().map(f -> f.getDeclaringClass().getPackage() == Table.class.getPackage()).orElse(false));
	}

	/** Shows the row header, the table's last column, in front of the others. */
	void showRowHeaderFirst() {
		int[] order = new int[super.getColumnCount()];
		order[0] = getColumnCount();
		for (int i = 1; i < order.length; i++) order[i] = i - 1;
		setColumnOrder(order);
	}

	/** The column under the x coordinate (header or body), null in the row header or past the last column. */
	public GridColumn getColumn(Point point) {
		int x = getRowHeaderWidth();
		if (point.x < x) return null;
		ScrollBar bar = getHorizontalBar();
		x = rowHeader.getWidth() - (bar == null ? 0 : bar.getSelection());
		for (int i : getColumnOrder()) {
			if (i == getColumnCount()) continue;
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

	/**
	 * Nebula's grid ignores this while cell selection is off, throws on a null cell and skips
	 * cells outside its columns and rows; this stub adds any point, null included.
	 */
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
