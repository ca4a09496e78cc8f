/*
 * Delegates editor creation to XSLTMappingCellEditor.create, passing the component and this
 * toolkit's label provider.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.XSLTMappingCellEditor;
import com.tordarel.gui.model.ETLComponent;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Creates cell editor through {@link XSLTMappingCellEditor}.
 *
 */
public class JFaceEditorToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		// The labelProvider field is passed as it stands, not through getLabelProvider(), so it
		// may still be null at this point.
		return XSLTMappingCellEditor.create((ETLComponent) getEditableValue(), parent, labelProvider);
	}

}
