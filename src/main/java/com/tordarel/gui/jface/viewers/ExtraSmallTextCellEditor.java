/*
 * Deprecated dialog cell editor that edits an ExString of error actions in an ErrorActionsDialog,
 * seeded with the current value or an empty string.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.ErrorActionsDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Deprecated cell editor.
 */
@Deprecated
public class ExtraSmallTextCellEditor extends CommonDialogCellEditor {
	
	public ExtraSmallTextCellEditor(Composite parent, ILabelProvider lp) {
		super(parent, ExString.class, lp);
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		String value = (getValue() == null) ? "" : ((ExString) getValue()).toString();
		ErrorActionsDialog dialog = new ErrorActionsDialog(getControl().getShell(), value);
		dialog.create();
		ShellUtils.centerExtraSmall(dialog.getShell());
		// OK returns the dialog's error actions with no extra flag. Cancel returns the current
		// value, and a null current value leaves the cell unchanged.
		if (dialog.open() == Dialog.OK) {
			return dialog.getErrorActions();
		} else {
			return getValue();
		}
	}

}
