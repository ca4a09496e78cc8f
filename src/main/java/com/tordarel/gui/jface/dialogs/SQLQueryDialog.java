package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.query.SQLQueryEditor;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.aldetec.connection.jdbc.SQLIncremental;
import org.aldetec.metadata.DataRecordMetadata;

public class SQLQueryDialog extends TrayDialog {

	private final static TextResource DEFAULT_TITLE = GraphEditor.getResources().createText("SQLQueryEditorDialog.DefaultTitle", "Query editor");

	private DBConnection connection;

	private int type;

	private String title;

	private ExString value;

	private IInputValidator validator;

	private Text messageText;
	
	private SQLQueryEditor queryEditor;
	
	private DataRecordMetadata metadata;
	
	private DataRecordMetadata outMetadata;
	
	private SQLIncremental incremental;

	/**
	 * Initializes the dialog.
	 * 
	 * @param parentShell
	 *            parent shell
	 * @param dialogTitle
	 *            the dialog title, or <code>null</code> if none
	 * @param initialValue
	 *            the initial input value, or <code>null</code> if none
	 *            (equivalent to the empty string)
	 * @param validator
	 *            an input validator to use to validate the input string, or
	 *            <code>null</code> if none
	 */
	public SQLQueryDialog(Shell parentShell, String dialogTitle, ExString initialValue, IInputValidator validator, DBConnection connection, 
			int type) {
		super(parentShell);
		// Adds resizing and maximizing to the default shell style.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
		this.title = dialogTitle == null ? DEFAULT_TITLE.toString() : dialogTitle;
		
		if (initialValue == null) {
			// A null initial value becomes an empty query bound to the connection, so value is
			// never null.
			this.value = new ExString("", connection);
		} else {
			this.value = initialValue;
		}
		this.validator = validator;
		this.connection = connection;
		this.type = type;
	}


	/* (non-Javadoc)
	 * Method declared on Dialog.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// The query is captured only on OK. After Cancel, getValue returns the initial value.
			value = queryEditor.getQuery();
		} 
		super.buttonPressed(buttonId);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
	}

	/* (non-Javadoc)
	 * Method declared on Dialog.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/* (non-Javadoc)
	 * Method declared on Dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		queryEditor = new SQLQueryEditor(connection, value, type) {

			@Override
			public void showMessage(String msg) {
				super.showMessage(msg);
				// An empty message is turned into null, and setMessage then clears the message
				// line.
				if (StringUtils.isEmpty(msg)) {
					msg = null;
				}
				SQLQueryDialog.this.setMessage(msg);
			}
			
		};
		// Metadata and the incremental setting must be set before open, because they are passed to
		// the editor only while the dialog area is built.
		if (metadata != null) {
			queryEditor.setInMetadata(metadata);
		}
		if (outMetadata != null) {
			queryEditor.setOutMetadata(outMetadata);
		}
		queryEditor.setIncremental(incremental);
		queryEditor.createControl(composite);

		messageText = new Text(composite, SWT.READ_ONLY);
		messageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		messageText.setBackground(messageText.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		applyDialogFont(composite);
		HelpSupport.setHelp(composite, "SQLQueryEditorDialog");
		return composite;
	}

	/**
	 * Returns the query of the dialog.
	 * 
	 * @return
	 */
	public ExString getValue() {
		return value;
	}

	protected void validate() {
        String errorMessage = null;
        if (validator != null) {
            errorMessage = validator.isValid(queryEditor.getQuery().toString());
        }
        setMessage(errorMessage);
	}
	
	/**
	 * Updates the message shown in the dialog.
	 * 
	 * @param errorMessage
	 */
	public void setMessage(String errorMessage) {
        // Requires createDialogArea to have run, because messageText is created there.
        messageText.setText(errorMessage == null ? "" : errorMessage); //$NON-NLS-1$
        messageText.getParent().update();
	}

	/**
	 * Returns metadata description for an input record.
	 * 
	 * @return
	 */
	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * Returns metadata description for an output record.
	 * 
	 * @return
	 */
	public DataRecordMetadata getOutMetadata() {
		return outMetadata;
	}

	public void setOutMetadata(DataRecordMetadata outMetadata) {
		this.outMetadata = outMetadata;
	}
	
	public void setIncremental(SQLIncremental incremental) {
		this.incremental = incremental;
	}
	
}
