/*
 * Builds an SWT panel where the user picks a database table, either by default-selecting it (such
 * as by double-click or Enter) in a schema browser or by typing its name. The chosen name is kept
 * in a field that getTableName reads. createControl must run before setTableName, because
 * setTableName writes into the text widget that createControl creates. The connection given at
 * construction is handed to the schema browser and is closed when the parent composite is
 * disposed.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.wizard.metadata.db.DBSchemaViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.aldetec.database.sql.DBConnection;

/**
 * Panel lets user specify a table name manually or chosing from Database schema viewer.
 * 
 */
public class DbTableSelectionPanel{

	final private static TextResource schemaLabelText = GraphEditor.getResources().createText("TableEditor.DatabaseSchemaLabel", "Database schema");
	final private static TextResource tableNameLabelText = GraphEditor.getResources().createText("TableEditor.TableNameLabel", "Table name:");

	private DBSchemaViewer schemaViewer;
	private DBConnection connection;
	private String tableName;
	private Text tableNameText;

	/**
	 * Delegates with a null engine connection so that only the table name is set, then replaces
	 * the connection with the model connection's engine connection; a null model connection throws
	 * NullPointerException.
	 */
	public DbTableSelectionPanel(com.tordarel.gui.model.DBConnection connection, String value) {
		this((DBConnection)null, value);
		this.connection = connection.getEngineConnection();
	}

	public DbTableSelectionPanel(DBConnection connection, String value) {
		this.connection = connection;
		this.tableName = value;
	}

	public Control createControl(final Composite parent) {
		
		// The panel closes the connection by its id once the parent is disposed, and this listener
		// is registered even if createControl later returns null.
		parent.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (connection != null) {
					connection.closeConnection(connection.getId());
				}
			}
		});

		// root composite containing schema viewer and table name specification text
		Composite rootComposite = new Composite(parent, SWT.NONE);
		rootComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		rootComposite.setLayout(new GridLayout(1, false));

		// create database browser to specify db schema
		Label databaseSchemaLabel = new Label(rootComposite, SWT.NONE);
		databaseSchemaLabel.setText(schemaLabelText.toString());
		schemaViewer = new DBSchemaViewer(rootComposite);
		Control schemaViewerControl = schemaViewer.getControl();
		schemaViewerControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Only default selection updates the name; a plain single-click in the browser leaves the
		// text field alone, and a null selected table is ignored.
		schemaViewer.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				String tableName = schemaViewer.getSelectedTable();
				if (tableName != null) {
					setTableName(tableName);
				}
			}
		});

		Composite bottomComposite = new Composite(rootComposite, SWT.NONE);
		bottomComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		bottomComposite.setLayout(gridLayout);

		// create table name specification text
		Label tableNameLabel = new Label(bottomComposite, SWT.NONE);
		tableNameLabel.setText(tableNameLabelText.toString());
		tableNameText = new Text(bottomComposite, SWT.SINGLE | SWT.BORDER);
		tableNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Each edit copies the text into tableName, so getTableName returns what was typed without
		// touching the widget.
		tableNameText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				tableName = tableNameText.getText();
			}
		});
		// Shows the name passed to the constructor; a null name is displayed as an empty field.
		setTableName(tableName);

		// init db browser settings
		if (!schemaViewer.setConnection(connection)) {
			// Callers must handle a null result when the schema browser does not accept the
			// connection; the widgets built above remain children of the parent.
			return null;
		}

		return rootComposite;
	}

	public void setMessage(String message) {
	}

	public String getTableName() {
		return tableName;
	}
	
	/**
	 * Valid only after createControl, since tableNameText is null until then; a null value is
	 * shown as empty text.
	 */
	public void setTableName(String value) {
		tableName = value;
		tableNameText.setText(value != null
				? value
				: "");
	}

}
