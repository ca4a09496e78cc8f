/*
 * Adds a public way to get the tree item that a JFace tree viewer has created for a given element.
 */
package com.tordarel.gui;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * {@link TreeViewer} that allows looking up the tree item of an element.
 * 
 */
public class MappingTreeViewer extends TreeViewer {

    public MappingTreeViewer(Composite parent, int style) {
        super(parent, style);
    }

    public MappingTreeViewer(Tree tree) {
        super(tree);
    }
    
    public TreeItem findTreeItem(java.lang.Object resource) {
    	Widget treeItem = findItem(resource);
    	// findItem can return the Tree control itself (for the viewer input) or null; only an
    	// actual TreeItem is passed back.
    	return (treeItem instanceof TreeItem) ? ((TreeItem)treeItem) : null;
    }
    

}
