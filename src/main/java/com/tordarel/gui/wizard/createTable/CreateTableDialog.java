/*
 * Wraps the single create-table page in a JFace wizard dialog whose Finish button runs the
 * generated DDL instead of closing the dialog. The constructor builds the page from graph metadata
 * and keeps a typed reference to it. buttonPressed sends the Finish id to executeDdl, which reads
 * the query text and the selected connection from that page. It then opens a write connection
 * under a random transaction id, executes the statement and releases the connection under the same
 * id. Results appear as the dialog message or as an error dialog, and the dialog stays open so the
 * statement can be run again.
 */
package com.tordarel.gui.wizard.createTable;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.ErrorDialogs;
import com.tordarel.gui.wizard.SinglePageWizard;

import java.sql.Statement;
import java.util.UUID;

import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.database.sql.JdbcSpecific;
import org.aldetec.database.sql.SqlConnection;
import org.aldetec.exception.AldetecException;

/**
 * Dialog for creating database table wizard.
 * 
 */
public class CreateTableDialog extends WizardDialog {
	
	/**
	 * Shared by every dialog instance; createContents applies it only when the registry returned
	 * an image.
	 */
	private static Image titleImage = IconRegistry.getImage("icons/editor64.png");
	public static final TextResource executeButtonText = GraphEditor.getResources().createText("CreateTableWizardDialog.ExecuteButton", "E&xecute");
	public static final TextResource connectionErrorTitle = GraphEditor.getResources().createText("CreateTableWizardDialog.ConnectionErrorTitle", "Connection error");
	public static final TextResource externalErrorMessage = GraphEditor.getResources().createText("CreateTableWizardDialog.ExternalErrorMessage", "Maybe your external database connection definition file is unavailable?");
	public static final TextResource connectionErrorMessage = GraphEditor.getResources().createText("CreateTableWizardDialog.ConnectionErrorMessage", "Connection to the database cannot be established!");
	
	CreateTablePage page;
	
	public CreateTableDialog(Shell parentShell, GraphMetadata metadata) {
		super(parentShell, new SinglePageWizard(new CreateTablePage(metadata)));
		// The cast relies on getPage returning the CreateTablePage handed to SinglePageWizard in
		// the line above.
		this.page = (CreateTablePage) ((SinglePageWizard)getWizard()).getPage();
	}

	public IWizardPage getCreateTablePage() {
		return page;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		if (titleImage != null)
			setTitleImage(titleImage);

		return contents;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Relabelled after super has created the buttons, since getButton returns them only once
		// they exist; Cancel reads as Close because Execute never ends the dialog.
		getButton(IDialogConstants.FINISH_ID).setText(executeButtonText.toString());
		getButton(IDialogConstants.CANCEL_ID).setText(IDialogConstants.CLOSE_LABEL);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// Finish is intercepted so executing does not close the wizard; every other id, including
		// Cancel, gets the default handling.
		if (buttonId == IDialogConstants.FINISH_ID)
			executeDdl();
		else {
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * Executes prepared DDL statement and prints result to the dialog
	 * message (success/error) 
	 */
	private void executeDdl() {
		// prepare statement
		String query = page.getQueryText();
		// open a connection
		String transactionId = UUID.randomUUID().toString();
		// Declared outside the try so the finally block below can release the connection with the
		// same transaction id and operation type used to obtain it.
		DBConnection dbConnection = null;
		SqlConnection connection;
		try {
			dbConnection = page.getSelectedConnection().getEngineConnection();
			// A selected connection without an engine connection ends execution silently, with no
			// message shown.
			if (dbConnection == null) {
				return;
			}
			connection = dbConnection.getConnection(transactionId, JdbcSpecific.OperationType.WRITE);
			// Auto-commit makes the DDL take effect without an explicit commit on this connection.
			connection.setAutoCommit(true);
		} catch (AldetecException exception) {
			LogFactory.getLog(getClass()).debug(connectionErrorTitle.toString(), exception);
			ErrorDialogs.showErrorDialog(getShell(), connectionErrorTitle.toString(), connectionErrorMessage.toString(), exception);
			return;
		} catch (Exception exception) {
			LogFactory.getLog(getClass()).debug(connectionErrorTitle.toString(), exception);
			String message = connectionErrorMessage.toString() + "\n\n" + externalErrorMessage.toString(); 
			ErrorDialogs.showErrorDialog(getShell(), connectionErrorTitle.toString(), message, exception);
			return;
		}
		// execute
		try {
			Statement sqlStatement = connection.createStatement();
			sqlStatement.executeUpdate(query);
			sqlStatement.close();
		} catch (Exception ex) {
			GuiPlugin.log(ex);
			// Execution errors go to the dialog's message area rather than a popup, and the
			// success message below is skipped.
			setMessage(ex.getMessage(), DialogPage.ERROR);
			return;
		} finally {
			if (dbConnection != null) {
				dbConnection.closeConnection(transactionId, JdbcSpecific.OperationType.WRITE);
			}
		}
		setMessage("Successful query execution.");
	}

}
