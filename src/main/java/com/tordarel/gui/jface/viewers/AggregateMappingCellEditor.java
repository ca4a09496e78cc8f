/*
 * Cell editor that opens an aggregation mapping dialog for a string mapping, given key field names
 * and input and output record metadata. The dialog opens only when both metadata objects exist.
 * Missing metadata, an aggregation error while building the dialog, and cancelling all return null
 * instead of a mapping.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.jface.dialogs.AggregationMappingDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.aldetec.component.aggregate.AggregationException;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Cell editor for select aggregation mapping.
 *
 */
public class AggregateMappingCellEditor extends EditableDialogCellEditor {
	java.lang.String[] keyFields;
	DataRecordMetadata inputMetadata;
	DataRecordMetadata outputMetadata;
	
	public AggregateMappingCellEditor(Composite composite, java.lang.String keyFieldsString, DataRecordMetadata inputMetadata, DataRecordMetadata outputMetadata) {
		super(composite, String.class);
		if (keyFieldsString != null && !keyFieldsString.trim().equals("")) {
			// Blank or null text gives an empty key array rather than a single empty name;
			// otherwise the names are split with the component key delimiter pattern.
			keyFields = keyFieldsString.split(Defaults.Component.KEY_FIELDS_DELIMITER_REGEX);
		} else {
			keyFields = new java.lang.String[0];
		}
		this.inputMetadata = inputMetadata;
		this.outputMetadata = outputMetadata;
	}

	@Override
	protected Object openDialogBox(Control parent) {

		if (inputMetadata == null) {
			showMissingMetadata("input");
			return null;
		}

		if (outputMetadata == null) {
			showMissingMetadata("output");
			return null;
		}

		AggregationMappingDialog dialog;
		try {
			dialog = new AggregationMappingDialog(
					parent.getShell(), (String) getValue(), keyFields, inputMetadata, outputMetadata);
		} catch (AggregationException e) {
			MessageBox mbox = new MessageBox(getControl().getShell(), SWT.ICON_ERROR | SWT.OK);
			mbox.setText("Invalid mapping");
			mbox.setMessage(e.getMessage());
			mbox.open();
			return null;
		}
	
        dialog.create();

        if (dialog.open() != IDialogConstants.OK_ID) return null;

        return dialog.getMapping();
	}

	private void showMissingMetadata(java.lang.String type) {
		MessageBox mbox = new MessageBox(getControl().getShell(), SWT.ICON_ERROR | SWT.OK);
		mbox.setMessage("No metadata on " + type + "!");
		mbox.open();
	}

}
