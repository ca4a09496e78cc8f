/*
 * Asks whether a conversion to Java should keep the clover preprocessor macros, offering two radio
 * buttons with the plain-Java choice preselected. The choice is read from the radio buttons in
 * buttonPressed, before the superclass handles the button, and is then available through
 * isWithMacros.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class JavaTemplateAskDialog extends Dialog {

	private static final TextResource DIALOG_TITLE = GraphEditor.getResources().createText("JavaTemplateAskDialog.DialogTitle", "Convert to Java");
	private static final TextResource CHOOSE_LABEL_TEXT = GraphEditor.getResources().createText("JavaTemplateAskDialog.ChooseLabel", "Converting to Java, please choose:");
	private static final TextResource WITHOUT_MACROS_TEXT = GraphEditor.getResources().createText("JavaTemplateAskDialog.WithoutMacros", "Without clover preprocessor macros (plain Java)");
	private static final TextResource WITH_MACROS_TEXT = GraphEditor.getResources().createText("JavaTemplateAskDialog.WithMacros", "With clover preprocessor macros");
	
	/**
	 * Becomes true only when OK is pressed with the macros option selected; cancel sets it to
	 * false.
	 */
	private boolean withMacros;
	
	private Button withoutMacrosButton, withMacrosButton;
	
	protected JavaTemplateAskDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		Label label = new Label(composite, SWT.NONE);
		label.setText(CHOOSE_LABEL_TEXT.toString());
		withoutMacrosButton = new Button(composite, SWT.RADIO);
		withoutMacrosButton.setText(WITHOUT_MACROS_TEXT.toString());
		// Preselecting plain Java means that pressing OK without touching the buttons yields
		// false.
		withoutMacrosButton.setSelection(true);
		withMacrosButton = new Button(composite, SWT.RADIO);
		withMacrosButton.setText(WITH_MACROS_TEXT.toString());
		return composite;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(DIALOG_TITLE.toString());
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// The radio states are read here, while the buttons still exist, before
		// super.buttonPressed runs.
		if (buttonId == IDialogConstants.OK_ID) {
			if (withoutMacrosButton.getSelection()) {
				withMacros = false;
			} else if (withMacrosButton.getSelection()) {
				withMacros = true;
			}
		} else {
			// cancel was pressed
			withMacros = false;
		}
		// Dialog sends OK_ID to okPressed and CANCEL_ID to cancelPressed, and both close the
		// window.
		super.buttonPressed(buttonId);
	}

	public boolean isWithMacros() {
		return withMacros;
	}
}
