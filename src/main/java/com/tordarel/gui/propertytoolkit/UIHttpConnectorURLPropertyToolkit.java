/*
 * Returns a dialog-based URL cell editor and inherits the label provider and validator.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.HttpURLDialogEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class UIHttpConnectorURLPropertyToolkit extends AbstractUIPropertyToolkit {

	public CellEditor getEditor(Composite parent) {
		return new HttpURLDialogEditor(parent);
	}

}
