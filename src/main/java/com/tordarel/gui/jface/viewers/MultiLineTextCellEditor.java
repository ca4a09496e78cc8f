/*
 * Edits a text cell value in a larger multi-line TextEditorDialog that is centred on the screen.
 * Constructors fix an optional default text shown when the cell is empty and whether the dialog
 * allows edits. In read-only mode the dialog only displays the text, and the cell value never
 * changes.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.ValidatorBridge;
import com.tordarel.gui.jface.dialogs.TextEditorDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MultiLineTextCellEditor extends CommonDialogCellEditor {

	private final static TextResource editorTitle = GraphEditor.getResources().createText("MultiLineTextCellEditor.EditorTitle", "Edit value");

	private boolean editable;
	private String defaultValue;
	private TextEditorDialog.EditorType editorType;
	
	public MultiLineTextCellEditor(Composite parent, ILabelProvider lp) {
		// The shorter constructors pass the defaults: no default text, and editable.
		this(parent, lp, null, true);
	}

	public MultiLineTextCellEditor(Composite parent, ILabelProvider lp, boolean editable) {
		this(parent, lp, null, editable);
	}
	
	public MultiLineTextCellEditor(Composite parent, ILabelProvider lp, String defaultValue) {
		this(parent, lp, defaultValue, true);
	}
	
	public MultiLineTextCellEditor(Composite composite, ILabelProvider lp, String defaultValue, boolean editable) {
		super(composite, ExString.class, lp);
		this.defaultValue = defaultValue;
		this.editable = editable;
		this.editorType = TextEditorDialog.EditorType.SIMPLE_TEXT;
	}

	/**
	 * Takes effect the next time the dialog opens, because openDialogBox applies it before
	 * create().
	 */
	public void setEditorType(TextEditorDialog.EditorType editorType) {
		this.editorType = editorType;
	}
	 
	/**
	 * Protected so a subclass can return a TextEditorDialog subclass; openDialogBox always builds
	 * its dialog through this method.
	 */
	protected TextEditorDialog createDialog(Shell parentShell, String dialogTitle, String initialValue, IInputValidator validator, boolean editable) {
		return new TextEditorDialog(parentShell, dialogTitle, initialValue, validator, editable);
	}
	
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		IInputValidator validator = getValidator() == null ? null : new ValidatorBridge(getValidator());
		String value = getValue() == null ? "" : ((ExString)getValue()).toString();
		// An empty value is replaced by defaultValue, which is null unless a constructor supplied
		// one.
		if ("".equals(value)) value = defaultValue;
		
		TextEditorDialog dialog = createDialog(getControl().getShell(), editorTitle.toString(), value, validator, editable);
		dialog.setEditorType(editorType);
		dialog.create();
		ShellUtils.centerMedium(dialog.getShell());
		// Cancel, or any close in read-only mode, returns the current value unchanged.
		if (dialog.open() != Window.OK || !editable) return getValue();
		return dialog.getInputText();
	}

}
