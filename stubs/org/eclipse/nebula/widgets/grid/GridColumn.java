// Stand-in for Nebula's GridColumn: a column of the SWT table behind Grid, with an optional cell renderer.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;

public class GridColumn extends TableColumn {
	Listener renderer;

	public GridColumn(Grid parent, int style) {
		super(parent, style, parent.getColumnCount()); // before the grid's row header, the table's last column
		parent.showRowHeaderFirst();
	}

	@Override
	protected void checkSubclass() {
	}

	/** The renderer gets the table's SWT.PaintItem events for the cells of this column. */
	public void setCellRenderer(Listener renderer) {
		this.renderer = renderer;
	}
}
