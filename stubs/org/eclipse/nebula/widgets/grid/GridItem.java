// Stand-in for Nebula's GridItem: a row of the SWT table behind Grid; it keeps the spans of its cells, which the grid draws.
package org.eclipse.nebula.widgets.grid;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.TableItem;

public class GridItem extends TableItem {
	private int height = -1;
	/** Column → (further columns, further rows) the cell spans. */
	final Map<Integer, Point> spans = new HashMap<Integer, Point>();

	public GridItem(Grid parent, int style) {
		super(parent, style);
	}

	public GridItem(Grid parent, int style, int index) {
		super(parent, style, index);
	}

	@Override
	protected void checkSubclass() {
	}

	/** The height set, else the table's row height. */
	public int getHeight() {
		return height < 0 ? getParent().getItemHeight() : height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setRowSpan(int column, int span) {
		setSpan(column, null, span);
	}

	public void setColumnSpan(int column, int span) {
		setSpan(column, span, null);
	}

	private void setSpan(int column, Integer columns, Integer rows) {
		Point old = spans.getOrDefault(column, new Point(0, 0)), span = new Point(columns == null ? old.x : columns, rows == null ? old.y : rows);
		if (span.x > 0 || span.y > 0) spans.put(column, span);
		else spans.remove(column);
		if (spans.isEmpty()) ((Grid) getParent()).spanning.remove(this);
		else ((Grid) getParent()).spanning.add(this);
	}

	@Override
	public void dispose() {
		((Grid) getParent()).spanning.remove(this);
		super.dispose();
	}
}
