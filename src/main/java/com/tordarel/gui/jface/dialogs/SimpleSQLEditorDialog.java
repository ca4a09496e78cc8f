/*
 * Shows a grey note that only simple SQL editing is possible in a TextEditorDialog. It works
 * through two overrides that go together: hasOptionalArea reports that an optional area exists,
 * and createOptionalArea fills it with one label.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SimpleSQLEditorDialog extends TextEditorDialog {

	private final static TextResource simpleEditingText = GraphEditor.getResources().createText("SimpleSQLEditorDialog.SimpleEditing", "DB connection not selected, only simple SQL editing possible...");

	public SimpleSQLEditorDialog(Shell parentShell, String dialogTitle,
			String initialValue, IInputValidator validator) {
		super(parentShell, dialogTitle, initialValue, validator);
	}


	@Override
	protected void createOptionalArea(Composite composite) {
		Label label = new Label(composite, SWT.NONE);

		// The label grabs horizontal space only, so it stays one row high while filling the width.
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		label.setText(simpleEditingText.toString());
		// Dark grey sets the note apart from the editable text.
		label.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
	}

	@Override
	protected boolean hasOptionalArea() {
		return true;
	}

}
