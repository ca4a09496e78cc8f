package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.DbTableSelectionPanel;
import com.tordarel.gui.model.DBConnection;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A SqlEditorDialog asks the user for a new SQL expression. The
 * expression can be retrieved using <code>getText()</code> after
 * the dialog is closed.
 */
public class SqlEditorDialog extends Dialog {

	private DBConnection connection;
	
	private String title;

	/**
	 * Holds the initial text until OK, when it is replaced by the table name from the panel.
	 */
	private String text = ""; // default text

	private IInputValidator validator;

	private Button okButton;

	private Button spareButton;

	private Text messageText;

	private DbTableSelectionPanel sqlEditor;
	
	/**
	 * Creates an input dialog with OK and Cancel buttons. Note that the dialog
	 * will have no visual representation (no widgets) until it is told to open.
	 * <p>
	 * Note that the <code>open</code> method blocks for input dialogs.
	 * </p>
	 * 
	 * @param parentShell
	 *            the parent shell
	 * @param dialogTitle
	 *            the dialog title, or <code>null</code> if none
	 * @param initialValue
	 *            the initial input value, or <code>null</code> if none
	 *            (equivalent to the empty string)
	 * @param validator
	 *            an input validator, or <code>null</code> if none
	 */
	public SqlEditorDialog(Shell parentShell, String dialogTitle, String initialValue, IInputValidator validator, DBConnection connection) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
		this.title = dialogTitle;
		if (initialValue == null) {
			text = "";
		} else {
			text = initialValue;
		}
		this.validator = validator;
		this.connection = connection;
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// On OK the result is the panel's table name, not raw SQL text; Cancel keeps the
			// initial text.
			text = sqlEditor.getTableName();
		}
		super.buttonPressed(buttonId);
	}

	/*
	 * (non-Javadoc) Method declared on Window.
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Neither button is the default, so Enter in the editor does not close the dialog.
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		sqlEditor = new DbTableSelectionPanel(connection, text) {
			@Override
			public void setMessage(String msg) {
				super.setMessage(msg);
				if (StringUtils.isEmpty(msg)) {
					msg = null;
				}
				SqlEditorDialog.this.showErrorMessage(msg);
			}

		};
		sqlEditor.createControl(composite);
		messageText = new Text(composite, SWT.READ_ONLY);
		messageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		messageText.setBackground(messageText.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        applyDialogFont(composite);
		return composite;
	}

	/**
	 * Returns the string typed into this input dialog.
	 * 
	 * @return the input string
	 */
	public String getText() {
		return text;
	}

	/**
	 * With no validator the message line is cleared.
	 */
	protected void validate() {
		String errorMessage = null;
		if (validator != null) {
			errorMessage = validator.isValid(sqlEditor.getTableName());
		}
		showErrorMessage(errorMessage);
	}
	
	public void showErrorMessage(String errorMessage) {
		messageText.setText((errorMessage == null) ? "" : errorMessage);
		// The parent is repainted at once so the message shows up while the panel is still busy.
		messageText.getParent().update();
	}
}
