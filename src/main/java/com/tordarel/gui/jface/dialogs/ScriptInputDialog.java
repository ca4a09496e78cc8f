/*
 * Edits a multi-line script in a resizable dialog with OK, Cancel and a "Default" button, and
 * hands the result back through getValue after the dialog closes. Each edit of the text runs the
 * optional IInputValidator, and setErrorMessage shows its message and turns the OK button on or
 * off. OK copies the text into value and Cancel sets it to null. "Default" replaces the text with
 * control-file content that OracleDataWriter builds from the "table" property of the given
 * property source and the record metadata, and the dialog stays open. JFace builds the dialog area
 * before the button bar, so textEditor already exists when the buttons are added.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.EditorPreferences;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.component.OracleDataWriter;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.metadata.DataRecordMetadata;

public class ScriptInputDialog extends Dialog {

	private String title;
	private String value = "";
	private IInputValidator validator;
	private Button okButton;
	private Text textEditor;
	private Text errorText;
	private IPropertySource properties;
	private DataRecordMetadata metadata;

	public ScriptInputDialog(Shell parentShell, String dialogTitle,
			String initialValue, IInputValidator validator, IPropertySource component, DataRecordMetadata metadata) {
		super(parentShell);
        // Adds resizing and maximizing to the default style so the multi-line editor can be
        // enlarged.
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX );
		this.title = dialogTitle;
		// A null initial value becomes "" so the editor starts empty.
		if (initialValue == null) {
			value = "";
		} else {
			value = initialValue;
		}
		this.validator = validator;
		properties = component;
		this.metadata = metadata;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Dialog.buttonPressed closes only for the OK and Cancel ids, so the Default button fills
		// in text and leaves the dialog open.
		if (buttonId == IDialogConstants.OK_ID) {
			value = textEditor.getText();
		} else if (buttonId == IDialogConstants.CANCEL_ID){
			value = null;
		} else if (buttonId == IDialogConstants.CLIENT_ID) {
			try {
				// The "table" property must hold an ExString; if ComponentNotReadyException is
				// thrown, the text stays as it was.
				String controlScript = OracleDataWriter.getDefaultControlFileContent(((ExString)properties.getPropertyValue("table")).toString(), 
						OracleDataWriter.Append.append, metadata, null);
				// setText fires the modify listener, so the generated script is validated like
				// typed text.
				textEditor.setText(controlScript);
			} catch (ComponentNotReadyException e) {
			}
		}
		super.buttonPressed(buttonId);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		// okButton must exist before setText below, because setText triggers validateInput, which
		// enables or disables this button.
		okButton = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		createButton(parent, IDialogConstants.CLIENT_ID,
				"Default", false);

		textEditor.setFocus();
		if (value != null) {
			textEditor.setText(value);
			textEditor.selectAll();
		}
	}

    @Override
    protected Control createDialogArea(Composite parent) {
        // create composite
        Composite composite = (Composite) super.createDialogArea(parent);

        // Both scroll bars plus FILL_BOTH let long scripts scroll and let the editor grow with the
        // resized shell.
        textEditor = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        textEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
        textEditor.addModifyListener(new ModifyListener() {
        	@Override
            public void modifyText(ModifyEvent e) {
                validateInput();
            }
        });
        textEditor.setFont(EditorPreferences.getMonospaceFont());

        // Read-only with the widget background colour, so the error line looks like a label but
        // its text can still be selected.
        errorText = new Text(composite, SWT.READ_ONLY);
        errorText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        errorText.setBackground(errorText.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

        applyDialogFont(composite);
        return composite;
    }

	protected Button getOkButton() {
		return okButton;
	}

	protected Text getTextControl() {
		return textEditor;
	}

	protected IInputValidator getValidator() {
		return validator;
	}

	public String getValue() {
		return value;
	}

	/**
	 * With no validator the message is always null, so OK stays enabled for any text, including
	 * empty text.
	 */
	protected void validateInput() {
		String errorMessage = null;
		if (validator != null) {
			errorMessage = validator.isValid(textEditor.getText());
		}
		setErrorMessage(errorMessage);
	}
	
	 /**
     * Set the error message text. If the message is null then the error
     * message is cleared.
     * 
     * @param errorMessage the text to display in the message
     */
    public void setErrorMessage(String errorMessage) {
        errorText.setText(errorMessage == null ? "" : errorMessage); //$NON-NLS-1$
        boolean hasError = errorMessage != null;
        okButton.setEnabled(!hasError);
        // Repaints at once so the message shows during typing rather than at the next idle paint.
        errorText.getParent().update();
    }
}
