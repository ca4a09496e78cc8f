/*
 * Edits a query parameter mapping in an ExString cell. If a problem message is set, a warning is
 * shown instead of the dialog. Otherwise QueryParametersMappingDialog is opened for the given
 * metadata and title, and its mapping is returned on OK.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.QueryParametersMappingDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.aldetec.metadata.DataRecordMetadata;

public class QueryCellEditor extends EditableDialogCellEditor {
	/**
	 * Kept so the warning box can be parented to the shell.
	 */
	private Composite parent;
	private String dialogTitle;
	private DataRecordMetadata metadata;
	private String dialogDescription;
	
	/**
	 * Any non-null text blocks the mapping dialog until it is set back to null.
	 */
	private String problemMessage = null;

	public QueryCellEditor(Composite parent, ILabelProvider labelProvider,
			String dialogTitle, DataRecordMetadata metadata) {
		super(parent, ExString.class);
		this.parent = parent;
		this.dialogTitle = dialogTitle;
		this.metadata = metadata;
	}
	
	public void setProblemMessage(String message) {
		problemMessage = message;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		String currentValue = (getValue() == null) ? "" : ((ExString)getValue()).toString();
		
		if (problemMessage != null) {
			MessageBox mb = new MessageBox(parent.getShell(),SWT.ICON_WARNING);
			mb.setMessage(problemMessage);
			mb.open();
			// After the warning the current text is returned, "" if the cell was empty.
			return currentValue;
		}
		
		QueryParametersMappingDialog dialog = new QueryParametersMappingDialog(getControl().getShell(),
				currentValue, dialogTitle, metadata);
		// The description, when set, replaces the dialog title that setTitle controls.
		if (dialogDescription != null) {
			dialog.setTitle(dialogDescription);
		}
		dialog.create();
		ShellUtils.centerSmall(dialog.getShell());
		if (dialog.open() == Window.OK) {
			return dialog.getMappingValue();
		}
		else {
			// Cancel returns the raw current value, which may be null or an ExString.
			return getValue();
		}
	}

	public String getDialogDescription() {
		return dialogDescription;
	}

	public void setDialogDescription(String dialogDescription) {
		this.dialogDescription = dialogDescription;
	}
}
