// Stand-in for Nebula's GridItem: a row of the SWT table behind Grid; spans are not drawn by SWT's table.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.widgets.TableItem;

public class GridItem extends TableItem {
	private int height = -1;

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
	}

	public void setColumnSpan(int column, int span) {
	}
}
