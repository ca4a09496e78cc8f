/*
 * Edits a key (a set of fields and a sort order) stored as an ExString by opening one of several
 * field-selection dialogs built over the given record metadata. The dialog class is chosen at open
 * time from the dialogType string. The setters for labels, duplicate handling, key size and a
 * problem message must be called before the user opens the dialog, because openDialogBox reads
 * them then. A pending problem message replaces the dialog with an error box. Confirming returns
 * the dialog's value; cancelling returns the current key text.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.ValidatorBridge;
import com.tordarel.gui.jface.dialogs.KeyEditorDialog;
import com.tordarel.gui.jface.dialogs.KeyGenDialog;
import com.tordarel.gui.jface.dialogs.MultiPortKeyEditorDialog;
import com.tordarel.gui.jface.dialogs.KeyEditorRandomFieldsDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * 
 * This cell editor opens a dialog used to select a set of fields and sort order
 *
 */
public class KeyCellEditor extends EditableDialogCellEditor {

	public static final TextResource EDITOR_TITLE = GraphEditor.getResources().createText("KeyCellEditor.EditorTitle", "Select fields");
	private static final TextResource randomFieldsEditorTitle = GraphEditor.getResources().createText("KeyCellEditorRandomFields.EditorTitle", "Set random fields"); 
	private static final TextResource randomFieldsErrorTitle = GraphEditor.getResources().createText("KeyCellEditorRandomFields.ErrorTitle", "Select fields dialog error"); 
	private DataRecordMetadata metadata;
	private String dialogType;
	/**
	 * When set, element 0 becomes the dialog title and elements 1 and 2 become the left and right
	 * list labels, so the array needs at least three entries.
	 */
	private String[] editorLabels = null;
	private boolean keyDuplicates = false;
	/**
	 * Handed to the dialog unchanged through setKeySize.
	 */
	private int keySize = -1;
	/**
	 * A non-null message blocks the dialog: openDialogBox shows it as an error and leaves the
	 * value unchanged.
	 */
	private String problemMessage = null;
	
	private final static int DIALOG_TYPE_DEFAULT = 0;
	private final static int DIALOG_TYPE_ORDERED = 1;
	private final static int DIALOG_TYPE_ORDER_VERIFICATION = 2;
	
	
	public KeyCellEditor(Composite parent, DataRecordMetadata metadata, String dialogType) {
		super(parent, ExString.class);
		this.metadata = metadata;
		this.dialogType = dialogType;
	}
	
	public void setProblem(String message) {
		problemMessage = message;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.DialogCellEditor#openDialogBox(org.eclipse.swt.widgets.Control)
	 */
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		IInputValidator validator = getValidator() == null ? null : new ValidatorBridge(getValidator());
		String value = null; 
		if (getValue() != null) {
			// From here on the value is handled as plain text, so this method returns a String (or
			// null when the cell is empty) rather than an ExString.
			value = ((ExString)getValue()).toString();
		}
		
		if (problemMessage != null) {
			MessageDialog.openError(getControl().getShell(), randomFieldsErrorTitle.toString(), problemMessage);
			return value;
		}
		
		KeyEditorDialog dialog = null;
		// dialogType must be non-null, since equals is called on it. "" selects the plain editor,
		// "ordered" and "orderVerification" the multi-port editor, "KeyGen" the key generator and
		// "random" the random-fields editor.
		if (dialogType.equals("")) {
			dialog = new KeyEditorDialog(getControl().getShell(),
					editorLabels != null ? editorLabels[0] : EDITOR_TITLE.toString(), value,
					metadata, validator);
		} else if (dialogType.equals("ordered")) {
			dialog = new MultiPortKeyEditorDialog(getControl().getShell(),
					editorLabels != null ? editorLabels[0] : EDITOR_TITLE.toString(), value,
					metadata, validator);
		} else if (dialogType.equals("orderVerification")) {
			dialog = new MultiPortKeyEditorDialog(getControl().getShell(),
					editorLabels != null ? editorLabels[0] : EDITOR_TITLE.toString(), value,
					metadata, validator);
			((MultiPortKeyEditorDialog)dialog).setOrderVerification(true);
		} else if (dialogType.equals("KeyGen")) {
			dialog = new KeyGenDialog(getControl().getShell(),
					editorLabels != null ? editorLabels[0] : EDITOR_TITLE.toString(), value,
					metadata, validator);
		} else if (dialogType.equals("random")) {
			dialog = new KeyEditorRandomFieldsDialog(getControl().getShell(),
					editorLabels != null ? editorLabels[0] : EDITOR_TITLE.toString(), value,
					metadata, validator);
		}
		
		
		// The list labels are set after construction, while the title has already been taken from
		// element 0 in the constructor call.
		if (editorLabels != null) {
			dialog.setLeftListLabel(editorLabels[1]);
			dialog.setRightListLabel(editorLabels[2]);
		}
		
		// Both settings are copied to the dialog on every open, so changes made through the
		// setters apply to the next open.
		dialog.setKeyDuplicates(keyDuplicates);
		dialog.setKeySize(keySize);
		
		dialog.create();
	    // The dialog is centred only after create(), because the shell exists only from that
	    // point.
	    ShellUtils.centerMedium(dialog.getShell());
	    if (dialog.open() != Window.OK) {
	        return value;
	    }
		return dialog.getValue();
	}

	public String[] getEditorLabels() {
		return editorLabels;
	}

	/**
	 * @param editorLabels - array consisting of 3 strings, the first one is main title, second is label of
	 * left list of available fields and third is label of the list with values chosen by user.
	 */
	public void setEditorLabels(String[] editorLabels) {
		this.editorLabels = editorLabels;
	}

	public void setKeyDuplicates(boolean keyDuplicates) {
		this.keyDuplicates = keyDuplicates;
	}
	
	public int getKeySize() {
		return keySize;
	}

	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}
	
}
