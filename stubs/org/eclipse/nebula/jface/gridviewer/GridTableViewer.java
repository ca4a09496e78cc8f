// Stand-in for Nebula's GridTableViewer: JFace's TableViewer over the Grid's SWT table.
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.nebula.widgets.grid.Grid;

/**
 * Nebula's GridTableViewer extends AbstractTableViewer, not TableViewer as this one does.
 */
public class GridTableViewer extends TableViewer {

	public GridTableViewer(Grid grid) {
		super(grid);
	}
}
