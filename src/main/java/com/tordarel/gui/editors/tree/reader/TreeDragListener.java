/*
 * Puts the source viewer's selection into the JFace LocalSelectionTransfer when a drag starts,
 * hands it out as the drag data, and clears it when the drag ends. Subclasses change only which
 * viewer supplies the selection.
 */
package com.tordarel.gui.editors.tree.reader;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

/**
 * Drags the selection of the mapping tree of the XmlMappingViewer through the local selection
 * transfer.
 */
class TreeDragListener extends DragSourceAdapter {

	protected final XmlMappingViewer viewer;

	TreeDragListener(XmlMappingViewer viewer) {
		this.viewer = viewer;
	}

	protected Viewer getSourceViewer() {
		return viewer.getMappingTreeViewer();
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		ISelection selection = getSourceViewer().getSelection();
		// An empty selection cancels the drag, but the transfer still receives it.
		event.doit = !selection.isEmpty();
		LocalSelectionTransfer.getTransfer().setSelection(selection);
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		event.data = LocalSelectionTransfer.getTransfer().getSelection();
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
		// Clearing the transfer when the drag ends keeps a finished drag's selection from reaching
		// a later drop.
		LocalSelectionTransfer.getTransfer().setSelection(null);
	}

}
