/*
 * Edits the mapping between database columns and record fields of a database component.
 * openDialogBox first shows any problem message instead of editing. Otherwise it asks
 * fetchDbFields for the column names of the configured table or query, and builds a query text
 * from the sqlQuery, url or dbTable property. It then opens a visual mapping dialog when columns
 * were found, or a plain text dialog when they were not. The static helpers resolve the connection
 * id, look up the engine connection in the component's graph and split a "schema.table" name;
 * fetchDbFields loads the columns under a progress dialog and closes the connection it used.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.DbMappingDialog;
import com.tordarel.gui.jface.dialogs.TextEditorDialog;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ErrorDialogs;
import com.tordarel.gui.wizard.metadata.db.DbSchemaLoader;
import com.tordarel.gui.wizard.metadata.db.ConnectionObject;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.connection.jdbc.SQLCloverStatement;
import org.aldetec.connection.jdbc.SQLUtil;
import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.data.Defaults;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.database.sql.JdbcSpecific;
import org.aldetec.database.sql.QueryType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.file.FileUtils;

/**
 * This class is the editor used by the property sheet
 * to implement DB to Clover mapping in dialog.
 */
public class PortMetadataCellEditor extends EditableDialogCellEditor {

    /**
     * Text that fetchDbFields shows when neither sqlQuery, url nor dbTable gives a query or table
     * to read columns from.
     */
    private static final TextResource noQueryError = GraphEditor.getResources().createText(
            "DbCloverMappingCellEditor.NoQueryError", "Not \"query\" nor \"tableName\" attribute set!!!");
	private Composite parent;
	
	private DataRecordMetadata metadata;
	private IPropertySource propertySource;
	/**
	 * When non-null, openDialogBox only shows this warning and returns the current value
	 * unchanged; setting it back to null enables the mapping dialog again.
	 */
	private String problemMessage;
	
    public PortMetadataCellEditor(Composite parent, ILabelProvider labelProvider, DataRecordMetadata metadata, IPropertySource propertySource) {
        super(parent, ExString.class);
        this.parent = parent;
        this.metadata = metadata;
        this.propertySource = propertySource;
    }

    
    public void setProblemMessage(String problemMessage) {
    	this.problemMessage = problemMessage;
    }
    
    /**
     * Opens the mapping editor dialog. Fetches fields of corresponding data table 
     * and pass them as a dialog parameter. 
     * @see EditableDialogCellEditor#openDialogBox(Control)
     * @see ExString, DbMappingDialog
     */
	protected Object openDialogBox(final Control cellEditorWindow) {
		final String value = (getValue() == null)?"":((ExString)getValue()).toString();
		
		if (problemMessage != null) {
			MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_WARNING);
			messageBox.setMessage(problemMessage);
			messageBox.open();
			return value;
		}
		
		Dialog dialog = null;

		String query = null;
		String[] dbFields = null;
		try {
			// fetchDbFields reports its own failures in dialogs and returns null, and a null here
			// selects the text dialog below.
			dbFields = fetchDbFields(propertySource, metadata);
			ETLComponent component = (ETLComponent) propertySource.getEditableValue();
			// Precedence: an inline sqlQuery wins over a query file at url. An INSERT statement is
			// assembled from the table only when columns were found. Unlike in fetchDbFields, the
			// full query text is kept here and is not cut at the key-field delimiter.
			if (propertySource.isPropertySet("sqlQuery")) {
				query = ((ExString) propertySource.getPropertyValue("sqlQuery")).getValue();
			} else if (propertySource.isPropertySet("url")) {
				query = FileUtils.getStringFromURL(component.getGraph().getProjectURL(), ((ExString) propertySource.getPropertyValue("url")).getValue(), ((ExString) propertySource.getPropertyValue("charset")).getValue());
			} else if (dbFields != null && propertySource.isPropertySet("dbTable"))  {
				String table = ((ExString) propertySource.getPropertyValue("dbTable")).getValue();
				DBConnection conn = findConnection(getConnectionId(propertySource), component);
				query = SQLUtil.assembleInsertSQLStatement(table, dbFields, conn.getJdbcSpecific());
			}
		} catch (Exception e) {
			ErrorDialogs.showErrorDialog(parent.getShell(), "Recoverable error", "Failed to load query or DB table metadata.\nSimple text mapping editor instead of visual one will be opened.", e);
		}

		if (dbFields != null) {
			dialog = new DbMappingDialog(getControl().getShell(), value, metadata, dbFields, query);
		} else {
			dialog = new TextEditorDialog(getControl().getShell(), "DB to Clover mapping", value, (IInputValidator)null);
		}
		
		dialog.create();
		
		ShellUtils.centerSmall(dialog.getShell());
		if (dialog.open() != Dialog.OK) {
			return getValue();
		}
		
		// The result type follows the dialog that was opened: the mapping value from the visual
		// dialog, or the raw input text from the text dialog.
		return (dialog instanceof DbMappingDialog) ? ((DbMappingDialog) dialog).getMappingValue() : ((TextEditorDialog) dialog).getInputText();
	}

	/**
	 * Returns the JDBC dialect of the component's connection, or null when the property source has
	 * no component, no connection id, or no engine connection is found.
	 */
	public static JdbcSpecific lookupJdbcSpecific(IPropertySource propertySource) {
        ETLComponent component = (ETLComponent) propertySource.getEditableValue();
        String connectionID = getConnectionId(propertySource);
        if (component == null || connectionID == null) {
        	return null;
        }
        DBConnection conn = findConnection(connectionID, component);
        return (conn != null) ? conn.getJdbcSpecific() : null;
	}
	
	/**
	 * Returns the column labels of the table or query, or null when settings are missing, the
	 * connection or statement fails, or no columns are found.
	 */
	public static String[] fetchDbFields(IPropertySource propertySource, DataRecordMetadata inMetadata) {
		String[] dbFields = null;
		
		ETLComponent component = (ETLComponent) propertySource.getEditableValue();
		String connectionID = getConnectionId(propertySource);
		
		String query = null;
		if (propertySource.isPropertySet("sqlQuery")) {
			// Only the part before the first key-field delimiter is used as SQL; anything after it
			// is dropped before the statement is built.
			query = ((ExString) propertySource.getPropertyValue("sqlQuery")).getValue().split(Defaults.Component.KEY_FIELDS_DELIMITER_REGEX)[0];
		} else if (propertySource.isPropertySet("url")) {
			query = FileUtils.getStringFromURL(component.getGraph().getProjectURL(), ((ExString)propertySource.getPropertyValue("url")).getValue(), ((ExString)propertySource.getPropertyValue("charset")).getValue()).split(Defaults.Component.KEY_FIELDS_DELIMITER_REGEX)[0];
		}

		// we try to get table also when query is set
		String schema_table = null;
		if (propertySource.isPropertySet("dbTable")) {
			schema_table = ((ExString) propertySource.getPropertyValue("dbTable")).getValue();
		}
		
		if (schema_table == null && query == null ) {
		    MessageDialog.openError(
		            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
		            "Settings error", noQueryError.toString());
			return null;
		}
		
		// get table and schema property values
		String table = extractTable(schema_table);
		// For "sales.orders" the schema is "sales" and the table "orders"; a name with no dot, or
		// one starting with a dot, gives a null schema and the whole name as the table.
		String schema = extractSchema(schema_table);

		DBConnection conn = findConnection(connectionID, component);
		
		if (conn == null) {
			return null;
		}		
		
		// The loader is run as a runnable by the progress dialog below; it is given either a query
		// or a table node as the source of its columns.
		final DbSchemaLoader columnExtraction = new DbSchemaLoader(null);
		columnExtraction.setConnection(conn);
		DataRecord inRecord = null;
		
		SQLCloverStatement statement = null;
		if (query != null) {
			if (inMetadata != null) {
				// A parameter record is built from the input metadata so that a statement
				// referring to input fields can be initialised; without metadata the record stays
				// null.
				inRecord = DataRecordFactory.newRecord(inMetadata);
				inRecord.init();
			}
			try {
				statement = new SQLCloverStatement(conn.getConnection(connectionID), query, inRecord);
				statement.init();
			} catch (Exception e) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						"Connection error", e.getMessage());
				// The connection under this id is closed before returning, so a failed init does
				// not leave it open.
				conn.closeConnection(connectionID);
				return null;
			}
		}
		
		// A SELECT is described from the query itself. Other statements, and the case with only a
		// table, are described by the table's columns; when dbTable is not set, the table name
		// comes from the statement.
		if (query != null && statement != null && statement.getQueryType() == QueryType.SELECT) {
			columnExtraction.setQuery(statement.getQuery());
		} else {
			if (table == null) {
				table = statement.getTableName();
			}
			ConnectionObject schemaNode = null;
			if (schema != null) {
				// The schema node becomes the parent of the table node, so the loader looks the
				// table up inside that schema.
				schemaNode = new ConnectionObject(schema, "database", null, null);
			}
			ConnectionObject tableNode = new ConnectionObject(table, "table", schemaNode, null);
			columnExtraction.setParent(tableNode);
		}
		
		try {
			// run(true, true, ...) runs the loader in a separate thread and lets the user cancel
			// it; exceptions from the loader arrive wrapped in an InvocationTargetException, whose
			// target message is the one shown.
			new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, true, columnExtraction);
			List<ConnectionObject> columns = columnExtraction.getResult();
			if (columns != null && columns.size() > 0) {
				// Column labels become the field names, in the order the loader returned them.
				dbFields = new String[columns.size()];
				for (int i = 0; i < dbFields.length; i++) {
					dbFields[i] = columns.get(i).getLabel();
				}				
			}
		} catch (Exception e) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"Connection error", (e instanceof InvocationTargetException)?((InvocationTargetException) e).getTargetException().getMessage():e.getMessage());
			return dbFields;
		} finally {
			// The finally block closes the connection whether loading succeeded or failed.
			conn.closeConnection(connectionID);
		}
		
		return dbFields;
	}
	
	/**
	 * Uses the dbConnection property when it is set; otherwise it returns a newly generated random
	 * UUID string.
	 */
	private static String getConnectionId(IPropertySource propertySource) {
        String connectionId = UUID.randomUUID().toString();
        if (propertySource.isPropertySet("dbConnection")) {
            connectionId = ((ExString) propertySource.getPropertyValue("dbConnection")).getValue();
        }
        return connectionId;
	}
	
	/**
	 * Looks the id up in the component's graph and asks that connection model for its engine
	 * connection. Any runtime exception there, for example a cast failure or a null lookup result,
	 * is shown in a dialog and gives null.
	 */
	private static DBConnection findConnection(String connectionID, ETLComponent component) {
		DBConnection conn = null;
        if (connectionID != null) {
            Connection c = component.getGraph().getConnection(connectionID);
            conn = null;
            try {
                conn = ((com.tordarel.gui.model.DBConnection) c).getEngineConnection();
            } catch (RuntimeException e1) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						"Connection error", e1.getMessage());
                return null;
            }
        }
        return conn;
	}

    /**
     * indexOf > 0 requires a dot after the first character, so "t" and ".t" give a null schema.
     * The split is at the first dot, so "a.b.c" gives schema "a".
     */
    private static String extractSchema(String schema_table) {
        String schema = null;
        if (schema_table != null && schema_table.indexOf(".") > 0) {
            schema = schema_table.substring(0, schema_table.indexOf("."));
        }
        return schema;
    }
    
    /**
     * Uses the same first-dot rule: "a.b.c" gives table "b.c". Without a usable dot the whole name
     * is returned, or null for a null name.
     */
    private static String extractTable(String schema_table) {
    	String table = null;
    	if (schema_table != null && schema_table.indexOf(".") > 0) {
    		table = schema_table.substring(schema_table.indexOf(".") + 1);
    	} else {
    	    table = schema_table;
    	}
    	return table;
    }

 }
