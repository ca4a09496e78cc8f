/*
 * Starts a drag from a tree viewer only when the selection is not empty and every selected element
 * is a DataFieldMetadata or a PortNode. The selection is then handed over through the JFace
 * LocalSelectionTransfer.
 */
package com.tordarel.gui;

import java.util.Iterator;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.aldetec.metadata.DataFieldMetadata;

public class TreeDragSourceListener extends DragSourceAdapter {
	
	private TreeViewer treeViewer;

	public TreeDragSourceListener(TreeViewer treeViewer) {
		this.treeViewer = treeViewer;
	}
	
	public void dragStart(DragSourceEvent event) {
		// An empty selection cancels the drag; the loop below then has nothing to iterate.
		if (treeViewer.getSelection().isEmpty()) {
			event.doit = false;
		}
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		Iterator it = selection.iterator();
		while (it.hasNext()) {
			final Object el = it.next();
			// One element of any other type cancels the drag for the whole selection.
			if (!(el instanceof DataFieldMetadata) && !(el instanceof MetadataTreeContentProvider.PortNode)) {
				event.doit = false;
				break;
			}
		}
	}
	
	public void dragSetData(DragSourceEvent event) {
		// The viewer's selection is read at data-request time, and only for a data type the local
		// transfer supports.
		if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType))
			LocalSelectionTransfer.getTransfer().setSelection(treeViewer.getSelection());
	}
	
}
