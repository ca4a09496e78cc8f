/*
 * Lets the user pick a database field name for an ExString cell from the field list the property
 * source yields. openDialogBox fetches the fields, then opens either a searchable key dialog or a
 * plain text dialog, and returns the chosen text.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.IncrementalKeyDialog;
import com.tordarel.gui.jface.dialogs.TextEditorDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Provides dialog editor for fields, that is used to navigate available values
 * defined by associated property source. Falls back to a plain text editor
 * when the fields cannot be fetched.
 * 
 */
public class DbFieldCellEditor extends CommonDialogCellEditor {
	/**
	 * Source handed to PortMetadataCellEditor for both the field list and its JDBC-specific
	 * lookup.
	 */
	private IPropertySource propertySource;

	public DbFieldCellEditor(Composite parent, ILabelProvider labelProvider, IPropertySource propertySource) {

		super(parent, ExString.class, labelProvider);
		this.propertySource = propertySource;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// An empty cell is edited as "", so the dialogs never receive null.
		String currentValue = (getValue() == null) ? "" : ((ExString) getValue()).toString();
		String[] dbFields;

		// A RuntimeException during the fetch is treated the same as a null result.
		try {
			dbFields = PortMetadataCellEditor.fetchDbFields(propertySource, null);
		} catch (RuntimeException e) {
			dbFields = null;
		}
		// The non-null state of dbFields decides the dialog type here and again at the casts
		// below, so the two checks must stay in step.
		Dialog dialog = (dbFields != null) ? new IncrementalKeyDialog(getControl().getShell(), dbFields, currentValue, PortMetadataCellEditor.lookupJdbcSpecific(propertySource))
				: new TextEditorDialog(getControl().getShell(), IncrementalKeyDialog.TITLE.toString(), currentValue, (IInputValidator) null);
		dialog.create();
		ShellUtils.centerMedium(dialog.getShell());
		if (dialog.open() == Window.OK) {
			return (dbFields != null) ? ((IncrementalKeyDialog) dialog).getKeyString() : ((TextEditorDialog) dialog).getInputText();
		} else {
			// On cancel the untouched current value is returned, whether it is null or an
			// ExString.
			return this.getValue();
		}
	}
}
