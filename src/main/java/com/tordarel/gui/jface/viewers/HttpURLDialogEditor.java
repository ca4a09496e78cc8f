/*
 * Edits a URL-valued ExString cell through a URL edit dialog, which is seeded with the current
 * text and returns its data on OK.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.editor.UrlEditDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Cell editor that edits a URL value in a dialog.
 *
 */
public class HttpURLDialogEditor extends EditableDialogCellEditor {

	public HttpURLDialogEditor(Composite parent) {
		super(parent, ExString.class);
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		String currentValue = (getValue() == null) ? "" : ((ExString)getValue()).toString();
		UrlEditDialog dialog = new UrlEditDialog(getControl().getShell());
		dialog.setInputData(new URLDialogDataElement(currentValue));
		int res = dialog.open();
		if (res == Window.OK) {
			return dialog.getData();
		}
		else {
			// Cancel returns the current value as a plain string, "" when the cell was empty.
			return currentValue;
		}
	}

}
