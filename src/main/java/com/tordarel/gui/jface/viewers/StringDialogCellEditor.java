/*
 * Edits an ExString cell by opening a sequence mapping dialog seeded with the current text, the
 * record metadata and a list of sequence ids. When a problem message has been set, a warning box
 * is shown instead of the dialog and the current text comes back unchanged. The two constructors
 * differ only in how the id list is obtained: given directly, or read from GraphSequence objects.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.SequenceMappingDialog;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Custom dialog cell editor which passes metadata to dialog
 */
public class StringDialogCellEditor extends EditableDialogCellEditor {

	private java.lang.String[] names;
	private DataRecordMetadata metadata;
	private java.lang.String problemMessage;
	private Composite parent;


	public StringDialogCellEditor(Composite parent, ILabelProvider labelProvider,
			DataRecordMetadata metadata, java.lang.String[] sequenceNames) {
		super(parent, ExString.class);
		this.parent = parent;
		this.names = sequenceNames;
		this.metadata = metadata;
	}
	
	/**
	 * Once set to a non-null text, each later dialog request shows this warning instead of the
	 * mapping dialog.
	 */
	public void setProblemMessage(java.lang.String problemMessage) {
		this.problemMessage = problemMessage;
	}
	
	public StringDialogCellEditor(Composite parent, ILabelProvider labelProvider,
			DataRecordMetadata metadata, java.lang.Object[] sequences) {
		super(parent, ExString.class);
		this.parent = parent;
		// Each element must be a GraphSequence and its id goes to the same index, so three
		// sequences yield a three-element id array.
		this.names = new java.lang.String[sequences.length];
		for (int i = 0; i < sequences.length; i++) {
			names[i] = ((GraphSequence)sequences[i]).getId();
		}
		this.metadata = metadata;
	}

	@Override
	protected java.lang.Object openDialogBox(Control cellEditorWindow) {
		java.lang.String value = getValue() == null ? "" : ((ExString)getValue()).toString();
		if (problemMessage != null) {
			MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_WARNING);
			messageBox.setMessage(problemMessage);
			messageBox.open();
			return value;
		} else {
			SequenceMappingDialog dialog = new SequenceMappingDialog(getControl().getShell(), value, metadata, names);
			// create() builds the shell first so it can be centered before open() shows it.
			dialog.create();
			ShellUtils.centerSmall(dialog.getShell());
			if (dialog.open() != Window.OK) {
				return getValue();
			}
			return dialog.getMappingValue();
		}
	}
}
