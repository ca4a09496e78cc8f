/*
 * Cell editor that edits an ExString of properties in a PropertiesAdvEditorDialog opened from the
 * dialog button. A non-null problem text blocks the dialog: a warning box is shown and null is
 * returned, so the cell keeps its value. Otherwise the dialog is seeded with the current value (or
 * an empty string when unset) and the metadata, and the port names become its fixed keys before it
 * is created and centred. The edited value is returned only on OK with applyResult true; anything
 * else returns the current value.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.PropertiesAdvEditorDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.aldetec.metadata.DataRecordMetadata;

public class PropertiesCellEditor extends CommonDialogCellEditor {
	
	private static final TextResource editorTitle = GraphEditor.getResources().createText("PropertiesAdvCellEditor.EditorTitle", "Edit properties");

	private boolean applyResult; // if false, the dialog result is not applied
	
	String problem;
	
	DataRecordMetadata metadata;
	
	Composite parentComposite;
	
	ILabelProvider labelProvider;
	
	String[] portNames;
	
	public PropertiesCellEditor(Composite parent, ILabelProvider lp) {
		// Defaults to applying results, with null metadata and null port names.
		this(parent, lp, true, null, null);
	}
	
	public PropertiesCellEditor(Composite parent, ILabelProvider lp, boolean applyResult, DataRecordMetadata metadata, String[] portNames) {
		super(parent, ExString.class, lp);
		this.parentComposite = parent;
		this.applyResult = applyResult;
		this.metadata = metadata;
		this.labelProvider = lp;
		this.portNames = portNames;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {

		if (problem != null) {
			MessageBox messageBox = new MessageBox(parentComposite.getShell(), SWT.ICON_WARNING);
			messageBox.setMessage(problem);
			messageBox.open();

			return null;
		}

		String value = (getValue() == null) ? "" : ((ExString) getValue()).toString();

		PropertiesAdvEditorDialog dialog = new PropertiesAdvEditorDialog(getControl().getShell(), editorTitle.toString(), value, metadata, null);
        dialog.setFixedKeys(portNames);
		dialog.create();
		ShellUtils.centerMedium(dialog.getShell());
		if (dialog.open() == Dialog.OK && applyResult) {
			return dialog.getValue();
		} else {
			return getValue();
		}
	}

	public String getProblem() {
		return problem;
	}

	public void setProblem(String problem) {
		this.problem = problem;
	}
	
}
