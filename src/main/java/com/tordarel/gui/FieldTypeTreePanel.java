/*
 * Builds a tree widget with visible headers and lines and two 200-pixel columns, "Field" and
 * "Type", and wraps it in a TreeViewer. No content or label provider is set here.
 */
package com.tordarel.gui;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class FieldTypeTreePanel {
	
	private static final String FIELD_HEADER = "Field";
	private static final String TYPE_HEADER = "Type";
	
	private TreeViewer viewer;


	public FieldTypeTreePanel(Composite parent, int TREE_STYLE) {
		Tree tree= new Tree(parent, TREE_STYLE);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		
		TreeColumn pnameColumn= new TreeColumn(tree, SWT.LEFT);
		pnameColumn.setText(FIELD_HEADER);
		pnameColumn.setWidth(200);
		TreeColumn pvalueColumn= new TreeColumn(tree, SWT.LEFT);
		pvalueColumn.setText(TYPE_HEADER);
		pvalueColumn.setWidth(200);
		tree.pack();
		
		viewer = new TreeViewer(tree);
	}

}
