/*
 * Opens a single-line text cell editor over a component's edit part and fills it with the
 * component's current name. Where the editor appears is left to the given CellEditorLocator.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.model.ETLComponent;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * In-place editing of a component's name on the canvas (a one-line text editor over its label).
 */
public class ComponentNameEditManager extends DirectEditManager {

	public ComponentNameEditManager(GraphicalEditPart source, Class<?> editorType, CellEditorLocator locator) {
		super(source, editorType, locator);
	}

	@Override
	protected void initCellEditor() {
		// The edit part's model must be an ETLComponent, or the cast throws ClassCastException.
		getCellEditor().setValue(((ETLComponent) getEditPart().getModel()).getName().toString());
	}

	@Override
	protected CellEditor createCellEditorOn(Composite composite) {
		return new TextCellEditor(composite, SWT.SINGLE);
	}
}
