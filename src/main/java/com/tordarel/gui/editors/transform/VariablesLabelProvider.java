/*
 * Label provider for the transform variables table, with one row per TransformVariable. The
 * columns show name, type name and the transform's string form, and any other column or element
 * gives "!unknown!". Colours come from the owning VariablesViewer: a variable it reports as
 * selected is drawn red, while one that is only in its selection list gets the widget foreground
 * colour and an info-background fill.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.editors.transform.model.TransformVariable;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * LabelProvider for VariablesViewer
 * Highlights attributes in use as transformations inputs/outputs.
 */
public class VariablesLabelProvider extends LabelProvider implements IColorProvider,
		ITableLabelProvider {
	
	private VariablesViewer viewer;

	/**
	 * Static system colours are resolved on class load, so the class must first be loaded on the
	 * UI thread.
	 */
	private static final Color assignedColor = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	private static final Color selectionColor = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
	private static final Color highlightColor = Display.getCurrent().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
  
	public VariablesLabelProvider(VariablesViewer viewer) {
		this.viewer = viewer;
	}

/* (non-Javadoc)
 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
 */
public Image getColumnImage(Object element, int columnIndex) {
	return null;
}

/* (non-Javadoc)
 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
 */
public String getColumnText(Object element, int columnIndex) {
	if (element instanceof TransformVariable) {
		final TransformVariable variable = (TransformVariable) element;
		switch (columnIndex) {
		case 0:
			return variable.getName();
		case 1:
			return variable.getTypeName();
		case 2: 
			return variable.getTransform().toString(); 
		default:
			return "!unknown!";
		}
	}
	return "!unknown!";
}

/* (non-Javadoc)
 * @see org.eclipse.jface.viewers.IColorProvider#getForeground(java.lang.Object)
 */
public Color getForeground(Object element) {
	// With no selection list, no colour is applied at all.
	if (viewer.getSelection() == null)
		return null;
	if (element instanceof TransformVariable) {
		// (highlighted rows apply to nodes and leaves only)
		if (viewer.isSelected((TransformVariable)element))
			return assignedColor;
		else if (viewer.getSelection().contains(element)) {
			return selectionColor;
		}
		return null;
	}
	return null;
}

/* (non-Javadoc)
 * @see org.eclipse.jface.viewers.IColorProvider#getBackground(java.lang.Object)
 */
public Color getBackground(Object element) {
	if (viewer.getSelection() == null)
		return null;

	if (element instanceof TransformVariable) {
		// (highlighted rows apply to nodes and leaves only)
		if (viewer.getSelection().contains(element)) {
			return highlightColor;
		}
		return null;
	}
	return null;
	}

}
