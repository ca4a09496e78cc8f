/*
 * Builds an EnvironmentVariablesCellEditor whose extended mode is driven by the property type's
 * "extended" attribute.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.EnvironmentVariablesCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class ExtendedCellEditorToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(final Composite parent) {
		// Boolean.parseBoolean gives false for null and for any text other than "true", ignoring
		// case.
		boolean extended = Boolean.parseBoolean(getPropertyDescriptor().getType().getStringAttribute("extended"));
		return new EnvironmentVariablesCellEditor(parent, getLabelProvider(), extended);
	}
	
}
