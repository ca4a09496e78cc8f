// Dialog that edits a list of attachments (the ';'-joined form) in an AttachmentsEditor.
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.wizard.AttachmentsEditor;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.metadata.DataRecordMetadata;

public class AttachmentsDialog extends TrayDialog {

	private final String title;
	/**
	 * Holds the initial text until OK accepts an edit; getResult returns it, so after Cancel it
	 * still holds the initial value.
	 */
	private String value;
	private final DataRecordMetadata metadata;
	private final ETLGraph graph;
	private final IInputValidator validator;
	private AttachmentsEditor editor;

	public AttachmentsDialog(Shell parentShell, String title, String value, DataRecordMetadata metadata, ETLGraph graph, IInputValidator validator) {
		super(parentShell);
		// SWT.RESIZE is added to the default style so the editor, which fills the dialog area, can
		// grow with the shell.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.title = title;
		this.value = value;
		this.metadata = metadata;
		this.graph = graph;
		this.validator = validator;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// The editor is created from the initial value; okPressed reads from it, so OK depends on
		// the dialog area having been built.
		editor = new AttachmentsEditor(area, graph, value, metadata);
		editor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return area;
	}

	@Override
	protected void okPressed() {
		// The editor's model is turned back into its text form with toString.
		String result = editor.getModel().toString();
		// A null validator accepts everything; a non-null message keeps the dialog open and leaves
		// value unchanged.
		String error = (validator == null) ? null : validator.isValid(result);
		if (error != null) {
			MessageDialog.openError(getShell(), title, error);
			return;
		}
		value = result;
		super.okPressed();
	}

	public String getResult() {
		return value;
	}
}
