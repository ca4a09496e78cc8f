package com.tordarel.gui.wizard.metadata.db;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.aldetec.connection.jdbc.SQLUtil;
import org.aldetec.data.Defaults;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.database.sql.QueryType;
import org.aldetec.database.sql.SqlConnection;

/**
 * Runnable that creates {@link ConnectionObject} objects for the columns of a database table
 * and passes them to the schema viewer. The columns are read either from the table of a
 * parent element or from the result of a SQL query.
 */
public class DbSchemaLoader implements SchemaOperation {

	private final TextResource progressText = GraphEditor.getResources().createText("ExtractColumnOperation.ProgressMessage", "Extracting columns");
	private final TextResource cancelledText = GraphEditor.getResources().createText("ExtractColumnOperation.CancelledMessage", "Cancelled");
	
	/**
	 * created schema element nodes
	 */
	@SuppressWarnings("unchecked")
	private List<ConnectionObject> columns;

	/**
	 * connection to extract data from
	 */
	private DBConnection connection;
	
	/**
	 * schema elements will be appended as children of this element
	 */
	private ConnectionObject parent;
	
	/**
	 * SQL query to extract schema from
	 */
	private String query;

	private IProgressMonitor progressMonitor;

	/**
	 * error occurred during running in another thread, or null;
	 */
	private Exception error;
	
	private DBSchemaViewer schemaViewer;
	
	public DbSchemaLoader(DBSchemaViewer schemaViewer) {
		this.schemaViewer = schemaViewer;
	}
	
	public List<ConnectionObject> getResult() {
		return columns;
	}

	/**
	 * Sets the connection for this operation. Also see {@link #setParent(ConnectionObject)}
	 * @param connection
	 */
	public void setConnection(DBConnection connection) {
		this.connection = connection;
	}
	
	/**
	 * Sets the parent element of the schema to be loaded.
	 * 
	 * Either this or {@link #setQuery(String)} must be called before the
	 * operation is run.
	 * 
	 * @param parent
	 */
	public void setParent(ConnectionObject parent) {
		this.parent = parent;
		this.query = null;
	}

	public void setChildOperation(SchemaOperation descOperation) {}
	
	/**
	 * Sets the query for schema extraction.
	 * 
	 * Either this or {@link #setParent(ConnectionObject)} must be called before the
	 * operation is run.
	 * 
	 * @param query SQL query to extract columns of the result from
	 */
	public void setQuery(String query) {
		this.query = query;
		this.parent = null;
	}

	/**
	 * Only a null connection returns early, and then the result is null without an error. The work
	 * runs on its own thread so that a cancel in the monitor can be noticed while the driver is
	 * blocked. Progress reaches 90 of 100 (10 + 10 + 70) before done().
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		progressMonitor = monitor;
		if (connection == null) {
			columns = null;
			return;
		}
		progressMonitor.beginTask(progressText.toString(), 100);

		error = null; // set when an SQL error occured when extracting schema information
		
		// schema extraction is done in a separate thread and we check for cancel in monitor
		Thread executor = new Thread() {
			@Override
			public void run() {
				ResultSet result = null;
		    	String connectionId = UUID.randomUUID().toString(); // obtain a unique ID 

				try {
					progressMonitor.worked(10);
					SqlConnection connection = DbSchemaLoader.this.connection.getConnection(connectionId);
					progressMonitor.worked(10);
					ResultSetMetaData tableMeta = null;
					if (query != null) { // columns of the query result
						// The connection's validation form of the select (a subquery of
						// "select * from (...) where 0=1" by default) returns no rows but
						// still has the query's metadata.
						String sqlQuery = connection.getJdbcSpecific().getValidateQuery(query, QueryType.SELECT, true);
				        result = connection.createStatement().executeQuery(sqlQuery);
				        tableMeta = result.getMetaData();
					} else if (parent != null) { // columns of the parent's table
						String tableName = parent.getLabel();
						// The schema is the label of the parent's own parent, or null when the
						// table element has no parent.
						String schemaName = (parent.getParent() != null) ? parent.getParent().getLabel() : null;
						String owner = parent.getOwner();
						tableMeta = connection.getColumns(schemaName, owner, tableName);
					} else {
						// Thrown when neither a query nor a parent was set; it is caught below and
						// stored as the error.
						throw new javax.jms.IllegalStateException("ExtractColumnOperation");
					}
					
					// A new list is made on every run; any exception below sets it back to null.
					columns = new ArrayList<ConnectionObject>();
					
	        		// extract columns metadata
					int colCount = tableMeta.getColumnCount();
					// JDBC column indexes start at 1.
					for (int i = 1; i <= colCount; i++) {
						ConnectionObject node = new ConnectionObject(tableMeta.getColumnLabel(i), tableMeta.getColumnTypeName(i), parent, null);
						Properties properties = new Properties();
						int type = tableMeta.getColumnType(i);
						
						// For CLOB columns, the type code stored in TYPE is looked up by type name
						// from the connection's JDBC specific.
						if (type == Types.CLOB) { // resolve the type from its name
							type = DbSchemaLoader.this.connection.getJdbcSpecific().getSqlTypeByTypeName(tableMeta.getColumnTypeName(i));
						}
		
						properties.setProperty("TYPE", String.valueOf(type));
						// This checks the type reported by the driver, not the one resolved above.
						// DECIMAL and NUMERIC get scale and length (precision), with defaults if
						// the driver throws; all others get SIZE.
						if (tableMeta.getColumnType(i) == Types.DECIMAL || tableMeta.getColumnType(i) == Types.NUMERIC) {
							int scale;
							try {
								scale = tableMeta.getScale(i);
							} catch (SQLException ex) {
								scale = Defaults.DataFieldMetadata.DECIMAL_SCALE;						
							}
							properties.setProperty("scale", String.valueOf(scale));
	
							int length;
							try {
								length = tableMeta.getPrecision(i);
							} catch (SQLException ex) {
								length = Defaults.DataFieldMetadata.DECIMAL_LENGTH;						
							}
							properties.setProperty("length", String.valueOf(length));
						} else {
							properties.setProperty("SIZE", String.valueOf(tableMeta.getColumnDisplaySize(i)));						
						}
						node.setProperties(properties);
						columns.add(node);
					}
					progressMonitor.worked(70);
		        } catch (Exception ex) {
		        	columns = null;
		        	error = ex;
		        } finally {
					// Runs on success and on failure, so the result set is closed and the
					// connection with this id is always released.
					SQLUtil.closeConnection(result, null, null);
				
					// return connection to connection pool
			    	DbSchemaLoader.this.connection.closeConnection(connectionId); // return connection to connection pool
				}
			}
	    };
	    executor.start();
	    
	    // Checks for cancel once a second. On cancel it throws at once and does not wait for the
	    // thread to end.
	    while (executor.isAlive()) {
	    	if (monitor.isCanceled()) { // check for cancel
	    		executor.interrupt();
                progressMonitor.done();
                throw new InterruptedException(cancelledText.toString());
	    	}
	    	Thread.sleep(1000); // wait for a response from connection
	    }
    	progressMonitor.done();

    	// The thread has ended here, so error and columns are final; a stored error becomes the
    	// cause.
    	if (error != null) { // propagate error to the caller
    		throw new InvocationTargetException(error);
    	}
		
    	// populate new structure nodes
		if (schemaViewer != null) {
			// columns is non-null here, because error is null only when the loop finished.
			for (ConnectionObject value: columns) {
				schemaViewer.populateNewElement(value);
			}
		}
	}
	
	/**
	 * @return error that occured during {@link #run(IProgressMonitor)}, or null
	 */
	public Exception getError() {
		return error;
	}

}
