package com.tordarel.gui.wizard.dbconnection;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for runtime input of DB Connection password.
 * 
 */
public class PasswordInputDialog extends Dialog {
    /** The title of the dialog. */
    private String dialogTitle;

    /** The message to display, or <code>null</code> if none. */
    private String dialogMessage;

    /** The input value; the empty string by default. */
    private String value = ""; //$NON-NLS-1$

    /** The input validator, or <code>null</code> if none. */
    private IInputValidator validator;

    /** Dialog Ok Button. */
    private Button okButton;
    
    /** PasswordField. */
    private Text passwordText;
    
    /** Shows error messages for invalid input. */
    private Text errorText;

    /**
     * Creates an input dialog with OK and Cancel buttons. Note that the dialog
     * will have no visual representation (no widgets) until it is told to open.
     * 
     * @param parentShell the parent shell
     * @param dialogTitle the dialog title, or <code>null</code> if none
     * @param dialogMessage the dialog message, or <code>null</code> if none
     * @param initialValue the initial input value, or <code>null</code> if none
     *            (equivalent to the empty string)
     * @param validator an input validator, or <code>null</code> if none
     */
    public PasswordInputDialog(Shell parentShell, String dialogTitle,
            String dialogMessage, String initialValue,
            IInputValidator validator) {
        super(parentShell);
        this.dialogTitle = dialogTitle;
        this.dialogMessage = dialogMessage;
        // A null initial value is treated as the empty string.
        if (initialValue == null)
            value = ""; //$NON-NLS-1$
        else
            value = initialValue;
        this.validator = validator;
    }

    /**
     * Stores the entered password when the OK button is pressed, clears it
     * otherwise.
     */
    @Override
    protected void buttonPressed(int buttonId) {
        // The text is read here, while the widget still exists; it is disposed once the dialog
        // closes.
        if (buttonId == IDialogConstants.OK_ID) {
            value = passwordText.getText();
        } else {
            // After Cancel or close, getValue returns null, so callers detect cancellation by
            // checking for null.
            value = null;
        }
        super.buttonPressed(buttonId);
    }

    /**
     * Clears the entered password when the dialog is closed without a button.
     */
    @Override
    protected void handleShellCloseEvent() {
        value = null;
        super.handleShellCloseEvent();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (dialogTitle != null) {
            shell.setText(dialogTitle);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // create OK and Cancel buttons by default
        okButton = createButton(parent, IDialogConstants.OK_ID,
                IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
        //do this here because setting the text will set enablement on the ok
        // button
        passwordText.setFocus();
        // setText fires the modify listener, and validateInput then enables or disables okButton.
        // This must therefore run after the buttons are created. createDialogArea has already
        // created passwordText by this point.
        if (value != null) {
            passwordText.setText(value);
            // Selecting all lets typing replace the initial value.
            passwordText.selectAll();
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // create composite
        Composite composite = (Composite) super.createDialogArea(parent);
        // create message
        if (dialogMessage != null) {
            Label label = new Label(composite, SWT.WRAP);
            label.setText(dialogMessage);
            GridData data = new GridData(GridData.GRAB_HORIZONTAL
                    | GridData.GRAB_VERTICAL
                    | GridData.HORIZONTAL_ALIGN_FILL
                    | GridData.VERTICAL_ALIGN_CENTER);
            data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
            label.setLayoutData(data);
            label.setFont(parent.getFont());
        }

        // SWT.PASSWORD masks the typed characters.
        passwordText = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
                | GridData.HORIZONTAL_ALIGN_FILL));
        // Validates on every change, including the initial setText.
        passwordText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                validateInput();
            }
        });

        // A read-only text with the widget background color, used as the error line.
        errorText = new Text(composite, SWT.READ_ONLY);
        errorText.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
                | GridData.HORIZONTAL_ALIGN_FILL));
        errorText.setBackground(errorText.getDisplay().getSystemColor(
                SWT.COLOR_WIDGET_BACKGROUND));

        applyDialogFont(composite);
        return composite;
    }

    /**
     * Returns the ok button.
     * 
     * @return the ok button
     */
    protected Button getOkButton() {
        return okButton;
    }

    /**
     * Returns the text area.
     * 
     * @return the text area
     */
    protected Text getPasswordText() {
        return passwordText;
    }

    /**
     * Returns the validator.
     * 
     * @return the validator
     */
    protected IInputValidator getValidator() {
        return validator;
    }

    /**
     * Returns the string typed into this input dialog.
     * 
     * @return the input string
     */
    public String getValue() {
        return value;
    }

    /**
     * Validates the input.
     * <p>
     * The default implementation of this framework method delegates the request
     * to the supplied input validator object; if it finds the input invalid,
     * the error message is displayed in the dialog's message line. This hook
     * method is called whenever the text changes in the input field.
     * </p>
     */
    protected void validateInput() {
        String errorMessage = null;
        if (validator != null) {
            // The validator returns null for valid input and an error message otherwise. Without a
            // validator, every input is accepted.
            errorMessage = validator.isValid(passwordText.getText());
        }
        setErrorMessage(errorMessage);
    }

    /**
     * Requires the dialog contents and buttons to exist, since both errorText and okButton are
     * used.
     */
    public void setErrorMessage(String errorMessage) {
        // An empty string clears the error line.
        errorText.setText(errorMessage == null ? "" : errorMessage); //$NON-NLS-1$
        // OK is enabled only while there is no error.
        okButton.setEnabled(errorMessage == null);
        // Forces an immediate repaint so the message shows while the user is typing.
        errorText.getParent().update();
    }

    /**
     * Returns this dialog's message label.
     * 
     * @return the message label, or <code>null</code> if none
     */
    protected Label getMessageLabel() {
        // Always null: the message label is created locally in createDialogArea and is not kept.
        return null;
    }
    
}
