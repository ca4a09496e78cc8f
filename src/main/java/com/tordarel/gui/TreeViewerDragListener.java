/*
 * Drag source listener tied to one GEF tree viewer; its start and finish callbacks are empty, and
 * dragSetData only reads the viewer's selection, which must be an IStructuredSelection or the cast
 * throws ClassCastException.
 */
package com.tordarel.gui;

import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

/**
 * Drag source listener for a tree viewer.
 */
public class TreeViewerDragListener implements DragSourceListener {
    private final TreeViewer viewer;

    public TreeViewerDragListener(TreeViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void dragFinished(DragSourceEvent event) {

    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
    }

    @Override
    public void dragStart(DragSourceEvent event) {

    }
}
