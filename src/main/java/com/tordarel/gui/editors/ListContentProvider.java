/*
 * Hands a viewer the items of an ArrayList input as its elements and refreshes the viewer whenever
 * the input changes.
 */
package com.tordarel.gui.editors;

import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

class ListContentProvider implements IStructuredContentProvider {
	public void inputChanged(Viewer v, java.lang.Object oldInput, java.lang.Object newInput) {
		v.refresh();
	}

	public java.lang.Object[] getElements(java.lang.Object what) {
		// An input that is not an ArrayList throws ClassCastException here.
		return ((ArrayList<?>) what).toArray(new java.lang.Object[0]);
	}

	public void dispose() {
	}
}
