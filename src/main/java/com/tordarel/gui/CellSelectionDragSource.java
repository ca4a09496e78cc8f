/*
 * When a drag starts, gathers the provider's selected cells with its fixed rows and columns into
 * one CellSelection and places it in the shared LocalSelectionTransfer, where a drop target in the
 * same application can read it.
 */
package com.tordarel.gui;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

/**
 * Drag source for cell selections.
 * 
 */
public class CellSelectionDragSource extends DragSourceAdapter {

	private CellSelectionProvider cellSelectionProvider; 
	
	public CellSelectionDragSource(CellSelectionProvider cellSelectionProvider) {
		this.cellSelectionProvider = cellSelectionProvider;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.DragSourceAdapter#dragStart(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	@Override
	public void dragStart(DragSourceEvent event) {
		CellSelection cellsSelection = new CellSelection(
				cellSelectionProvider.getSelectedCells(),
				cellSelectionProvider.getFixedRows(),
				cellSelectionProvider.getFixedColumns()
				);
		// The transfer holds a single selection, so each new drag replaces the one from the drag
		// before.
		LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(cellsSelection));
	}

}
