/*
 * Edits a text cell through an XML features dialog, seeded with the current string or with an
 * empty string when the cell has no value. The dialog's result is returned on OK, and the old text
 * is returned on cancel.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.dialog.XmlFeaturesDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Cell editor for text, displays text editor in dialog
 * 
 */
public class TextDialogCellEditor extends EditableDialogCellEditor {

	public TextDialogCellEditor(Composite composite) {
		super(composite, ExString.class);
	}
	
	/**
	 * @return new value of the cell
	 * @see com.tordarel.gui.jface.viewers.EditableDialogCellEditor#openDialogBox(org.eclipse.swt.widgets.Control)
	 */
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		String oldValue = (getValue() == null ? "" : ((ExString) getValue()).toString());
		XmlFeaturesDialog dialog = new XmlFeaturesDialog(getControl().getShell());
		dialog.setXmlFeatures(oldValue);
		String newValue = oldValue;
		if (dialog.open() == Window.OK) {
			newValue = dialog.getXmlFeatures();
		}
		
		return newValue;
	}

}
