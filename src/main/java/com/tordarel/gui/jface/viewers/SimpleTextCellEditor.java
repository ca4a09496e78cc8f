/*
 * Multi-line text cell editor whose dialog checks its text right after creation and still lets the
 * user submit text that fails the check, while the cell editor itself accepts every value.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.jface.dialogs.TextEditorDialog;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * CellEditor for some type of properties, which editor opens on button "..."
 */
public class SimpleTextCellEditor extends MultiLineTextCellEditor {

	public SimpleTextCellEditor(Composite composite, ILabelProvider labelProvider, String defaultValue, boolean editable) {
		super(composite, labelProvider, defaultValue, editable);	
	}

	@Override
	protected TextEditorDialog createDialog(Shell parentShell, String dialogTitle, String initialValue, IInputValidator validator, boolean editable) {
		return new TextEditorDialog(parentShell, dialogTitle, initialValue, validator, editable) {

			// Returning true lets the dialog be confirmed even when the validator rejects the
			// text.
			@Override
			protected boolean allowsSubmitWhenInvalid() {
				return true;
			}

			@Override
			public void create() {
				// validate runs after super.create, so the initial text is checked once the
				// widgets exist, before any edit.
				super.create();
				validate();
			}
			
		};
	}

	@Override
	protected boolean isCorrect(Object value) {
		return true;
	}
}
