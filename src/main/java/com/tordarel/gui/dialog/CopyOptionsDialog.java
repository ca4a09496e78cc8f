/*
 * Builds a read-only combo whose first two entries are the record-level choices, followed by one
 * entry per field, plus a delimiter text field. On OK it turns the combo index into the field
 * number and keeps the delimiter for the getters. Before OK, or after cancel, the getters give -1
 * and ";".
 */
package com.tordarel.gui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Asks what to copy from a data record: the whole record (field number -1), all fields joined by
 * the delimiter (-2), or one field (its index).
 */
public class CopyOptionsDialog extends Dialog {

	private final String title;
	private final DataRecordMetadata metadata;
	private Combo fieldCombo;
	private Text delimiterText;
	private int fieldNo = -1;
	/**
	 * Default shown in the delimiter field when the dialog opens.
	 */
	private String delimiter = ";";

	public CopyOptionsDialog(Shell parentShell, String title, DataRecordMetadata metadata) {
		super(parentShell);
		this.title = title;
		this.metadata = metadata;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		new Label(area, SWT.NONE).setText("Copy:");
		fieldCombo = new Combo(area, SWT.READ_ONLY);
		fieldCombo.add("Whole record");
		fieldCombo.add("All fields");
		for (DataFieldMetadata field : metadata.getFields()) {
			fieldCombo.add(field.getName());
		}
		// Whole record is preselected, matching the default field number of -1.
		fieldCombo.select(0);
		fieldCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(area, SWT.NONE).setText("Field delimiter:");
		delimiterText = new Text(area, SWT.BORDER);
		delimiterText.setText(delimiter);
		delimiterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return area;
	}

	@Override
	protected void okPressed() {
		// Indices 0 and 1 map to -1 and -2 through -1 - index; later indices skip the two leading
		// entries, so index 4 gives field 2.
		fieldNo = fieldCombo.getSelectionIndex() < 2 ? -1 - fieldCombo.getSelectionIndex() : fieldCombo.getSelectionIndex() - 2;
		// Read here because the widgets are disposed once super.okPressed closes the dialog.
		delimiter = delimiterText.getText();
		super.okPressed();
	}

	public int getFieldNo() {
		return fieldNo;
	}

	public String getDelimiter() {
		return delimiter;
	}

}
