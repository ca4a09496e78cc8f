// Stand-in for Nebula's GridViewerColumn: a JFace viewer column over a GridColumn (what TableViewerColumn, which is final, does for a TableColumn).
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;

public class GridViewerColumn extends ViewerColumn {

	public GridViewerColumn(GridTableViewer viewer, GridColumn column) {
		super(viewer, column);
	}
}
