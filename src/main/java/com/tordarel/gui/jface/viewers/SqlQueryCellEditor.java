/*
 * Edits an SQL query property through a "..." button. The current value is shown as text in an SQL
 * editor dialog bound to the given database connection. The edited text is returned on OK, and the
 * original text when the dialog is closed any other way.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.ValidatorBridge;
import com.tordarel.gui.jface.dialogs.SqlEditorDialog;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * CellEditor for SQL query property, which editor opens on button "..."
 */
public class SqlQueryCellEditor extends EditableDialogCellEditor {

    private static final TextResource editorTitle = GraphEditor.getResources().createText(
            "SQLQueryCellEditor.EditorTitle", "SQL query editor");

    private DBConnection dbConnection;

	public SqlQueryCellEditor(Composite composite, ILabelProvider labelProvider, DBConnection dbConnection) {
		super(composite, ExString.class);
		this.dbConnection = dbConnection;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// The cell validator, when set, is wrapped so the dialog can use it; with none, the dialog
		// gets null.
		IInputValidator validator = getValidator() == null ? null : new ValidatorBridge(getValidator());
		String value = (getValue() == null) ? "" : ((ExString) getValue()).toString();
		SqlEditorDialog dialog = new SqlEditorDialog(getControl().getShell(), editorTitle.toString(), value, validator, dbConnection);
		// create() must come before centring, so that the dialog shell exists to be positioned.
		dialog.create();
		ShellUtils.centerMedium(dialog.getShell());
		if (dialog.open() != InputDialog.OK) {
			return value;
		}
		return dialog.getText();
	}

}
