/*
 * Cell editor that edits an SQL query in a simple text dialog centered with the small preset. It
 * returns the entered text on OK and the unchanged value otherwise.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.ValidatorBridge;
import com.tordarel.gui.jface.dialogs.SimpleSQLEditorDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/*
 * Simple sql query editor.
 */


public class SQLQueryCellEditor extends EditableDialogCellEditor {
	private static final TextResource title = GraphEditor.getResources().createText(
				"SimpleSQLQueryCellEditor.EditorTitle", "SQL query");

	public SQLQueryCellEditor(Composite parent, Class type) {
		super(parent, type);
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// The editor's own validator, if any, is adapted to the dialog's input validator
		// interface; without one the dialog gets null.
		IInputValidator validator = getValidator() == null ? null : new ValidatorBridge(
				getValidator());
		// Expects the current value to be an ExString; null becomes empty text.
		String value = (getValue() == null ? "" : ((ExString) getValue())
				.toString());
		SimpleSQLEditorDialog dialog = new SimpleSQLEditorDialog(
				getControl().getShell(), title.toString(), value, validator);
		dialog.create();
		ShellUtils.centerSmall(dialog.getShell());
		if (dialog.open() != Dialog.OK) {
			return getValue();
		}
		return dialog.getInputText();
	}
}
