/*
 * Builds the property's cell editor as a SortKeyCellEditor bound to the component being edited,
 * obtained by casting the toolkit's editable value to ETLComponent.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.SortKeyCellEditor;
import com.tordarel.gui.model.ETLComponent;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * This toolkit provides initialization for the component property.
 */
public class ComponentPropertyToolkit extends AbstractUIPropertyToolkit {

	public CellEditor getEditor(Composite parent) {
		ETLComponent component = (ETLComponent) getEditableValue();
		return new SortKeyCellEditor(parent, component);
	}

}
