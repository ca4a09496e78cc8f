package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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
 * Dialog asking for a property name and value; both come back null if the dialog is not confirmed
 * with OK.
 */
public class AddPropertyDialog extends Dialog {

	private final static TextResource emptyValueError = GraphEditor.getResources().createText("AddPropertyDialog.EmptyValueError", "Property value is empty!");
	private final static TextResource emptyNameError = GraphEditor.getResources().createText("AddPropertyDialog.EmptyNameError", "Property name is empty!");

	/**
	 * The title of the dialog.
	 */
	private String title;

	/**
	 * The message shown above the input fields.
	 */
	private String label;

	/**
	 * The value of the property.
	 */
	private String value = "";

	/**
	 * The name of the property.
	 */
	private String name = "";
	
	/**
	 * The OK button.
	 */
	private Button okButton;

	/**
	 * The input text widgets.
	 */
	private Text nameText;
	private Text valueText;

	/**
	 * The error message widget.
	 */
	private Text errorText;
	
	/**
	 * The two errors are kept apart so that each field's state survives edits to the other field.
	 */
	protected String nameError;
	protected String valueError;

	/**
	 * Creates a new property dialog with empty name and value.
	 * 
	 * @param parentShell
	 *            the parent shell
	 */
	public AddPropertyDialog(Shell parentShell) {
		this(parentShell, "", "");
	}

	/**
	 * Creates a new property dialog.
	 * 
	 * @param parentShell
	 *            the parent shell
	 * @param propertyName
	 *            the initial property name
	 * @param propertyValue
	 *            the initial property value
	 */
	public AddPropertyDialog(Shell parentShell, String propertyName,
			String propertyValue) {
		super(parentShell);
		title = "Add new property";
		label = "Add new property:";
		this.name = propertyName;
		this.value = propertyValue;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			name = nameText.getText();
			value = valueText.getText();
		} else {
			// Any button other than OK, including Cancel, clears both results to null.
			name = null;
			value = null;
		}
		super.buttonPressed(buttonId);
	}

	@Override
	protected void handleShellCloseEvent() {
		// Closing the window without a button, e.g. with Escape, also clears both results to null.
		name = null;
		value = null;
		super.handleShellCloseEvent();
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
		okButton = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		// The name field gets the focus; both fields are filled here, and setting their text runs
		// validation, which needs okButton.
		nameText.setFocus();
		if (name != null) {
			nameText.setText(name);
			nameText.selectAll();
		}
		if (value != null) {
			valueText.setText(value);
			valueText.selectAll();
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// create composite
		Composite composite = (Composite) super.createDialogArea(parent);
		// create message
		if (label != null) {
			Label labelWidget = new Label(composite, SWT.WRAP);
			labelWidget.setText(label);
			GridData data = new GridData(GridData.GRAB_HORIZONTAL
					| GridData.GRAB_VERTICAL
					| GridData.HORIZONTAL_ALIGN_FILL
					| GridData.VERTICAL_ALIGN_CENTER);
			data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
			labelWidget.setLayoutData(data);
			labelWidget.setFont(parent.getFont());
		}
		nameText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateName();
			}
		});

		valueText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		valueText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		valueText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateValue();
			}
		});

		errorText = new Text(composite, SWT.READ_ONLY);
		errorText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		errorText.setBackground(errorText.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		
		applyDialogFont(composite);
		return composite;
	}

	/**
	 * Returns the OK button.
	 */
	protected Button getOkButton() {
		return okButton;
	}

	/**
	 * Returns the name text field.
	 */
	protected Text getNameText() {
		return nameText;
	}

	/**
	 * Returns the property name typed into this dialog.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the property value typed into this dialog.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Validates the name input.
	 * Subclasses may override.
	 */
	protected void validateName() {
		String value = nameText.getText();
		if (value.length() <1) {
			nameError = emptyNameError.toString();
		} else {
			nameError = null;
		}
		// The value error takes priority; the name error shows only when the value is valid.
		String errorMessage = (valueError == null) ? nameError : valueError; 
		setErrorMessage(errorMessage);
	}

	/**
	 * Validates the value input.
	 * Subclasses may override.
	 */
	protected void validateValue() {
		String value = valueText.getText();
		if (value.length() <1) {
			valueError = emptyValueError.toString();
		} else {
			valueError = null;
		}
		String errorMessage = (valueError == null) ? nameError : valueError;
		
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
		// OK is enabled only when neither field is empty, because any error message disables it.
		okButton.setEnabled(errorMessage == null);
		errorText.getParent().update();
	}
}
