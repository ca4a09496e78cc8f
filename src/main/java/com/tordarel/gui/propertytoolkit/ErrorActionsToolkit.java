package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.ExtraSmallTextCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Error actions property, edited in the error actions dialog.
 */
public class ErrorActionsToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite composite) {
		// The cell holds only a small text editor; it shows the value through this toolkit's label
		// provider.
		return new ExtraSmallTextCellEditor(composite, getLabelProvider());
	}

}
