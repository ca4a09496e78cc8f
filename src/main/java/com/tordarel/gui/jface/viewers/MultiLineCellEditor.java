/*
 * Edits a text cell through a TextEditorDialog titled with a custom or default title. The
 * multiLine flag set at construction decides both the dialog mode and whether the edited text is
 * kept. In single-line mode the current value is always returned, whatever the user does in the
 * dialog. In multi-line mode the typed text is returned only after OK, and cancelling returns the
 * current value.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.ValidatorBridge;
import com.tordarel.gui.jface.dialogs.TextEditorDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 
 * This cell editor opens a dialog used to edit multi-line values  
 *
 */
public class MultiLineCellEditor extends EditableDialogCellEditor {

	private static final TextResource defaultTitle = GraphEditor.getResources().createText("MultiLineTextCellEditor.EditorTitle", "Edit value");
	
	private String title;
	private boolean multiLine;
	
	public MultiLineCellEditor(Composite parent, int style) {
		// This constructor does not set multiLine, so it stays false and the dialog's edits are
		// discarded.
		super(parent, style, ExString.class);
	}

	public MultiLineCellEditor(Composite parent) {
        // Multi-line mode is the default when only a parent is given.
        this(parent, true);
	}
	
	public MultiLineCellEditor(Composite parent, boolean multiLine) {
	    super(parent, ExString.class);
		this.multiLine = multiLine;
	}

    public MultiLineCellEditor(Composite parent, int style, boolean multiLine) {
        super(parent, style, ExString.class);
        this.multiLine = multiLine;
    }

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.DialogCellEditor#openDialogBox(org.eclipse.swt.widgets.Control)
	 */
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		IInputValidator validator = getValidator() == null ? null : new ValidatorBridge(getValidator());
		// An empty cell is shown as "" so the dialog never receives null text.
		String value = getValue() == null ? "" : ((ExString) getValue()).toString();
		String dialogTitle = title != null ? title : defaultTitle.toString();
		
		TextEditorDialog dialog = new TextEditorDialog(getControl().getShell(), dialogTitle, value, validator, multiLine);
		dialog.create();
	    ShellUtils.centerSmall(dialog.getShell());
	    // With multiLine false this branch is taken even after OK, so single-line use returns the
	    // unchanged current value.
	    if (dialog.open() != Window.OK || !multiLine) {
	    	return getValue();
	    }
	    // On OK in multi-line mode the plain String from the dialog is returned, not an ExString.
	    return dialog.getInputText();
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
}
