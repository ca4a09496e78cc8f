/*
 * SchemaOperation that lists the tables of one schema and turns each into a child
 * ConnectionObject. The schema is the label of the node given by setParent, and a connection must
 * be set before run; without one the result is null. The work runs on a worker thread that the
 * caller polls once a second for cancel. Each table node carries the child operation so it can be
 * expanded further, and after success every node is passed to the schema viewer.
 */
package com.tordarel.gui.wizard.metadata.db;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.aldetec.connection.jdbc.SQLUtil;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.database.sql.SqlConnection;

/** Extracts list of tables in the schema given by the label of the parent node. */
class ExtractTablesOperation implements SchemaOperation{
	
	private final TextResource progressMessage = GraphEditor.getResources().createText("ExtractTableOperation.ProgressMessage","Extracting tables");
	private final TextResource cancelMessage = GraphEditor.getResources().createText("ExtractTableOperation.CancelledMessage","Cancelled");
	
	private DBSchemaViewer schemaViewer;
	private List<ConnectionObject> tables;
	private DBConnection connection;
	private SchemaOperation childOperation;
	private ConnectionObject parent;
	/**
	 * Kept in a field so the worker thread can report progress on it.
	 */
	private IProgressMonitor monitor;
	private Exception exception; 
	
	
	public ExtractTablesOperation(DBSchemaViewer schemaViewer, SchemaOperation childOperation) {
		this.schemaViewer = schemaViewer;
		this.childOperation = childOperation;
	}
	
	@Override
	public List<ConnectionObject> getResult() {
		return tables;
	}

	public void setConnection(DBConnection connection) {
		this.connection = connection;
	}

	public void setParent(ConnectionObject parent) {
		this.parent = parent;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		this.monitor = monitor;
		if (connection == null) {
			tables = null;
			return;
		}
		
		this.monitor.beginTask(progressMessage.toString(), 100);
		// Cleared so a failure from an earlier run is not rethrown.
		exception = null;
		Thread executor = new Thread() {

			@Override
			public void run() {
				ResultSet result = null;
				// A fresh id gives this run its own connection, released in finally.
				String connectionId = UUID.randomUUID().toString();
				try {
					ExtractTablesOperation.this.monitor.worked(10);
					
					SqlConnection conn = connection.getConnection(connectionId);
					
					ExtractTablesOperation.this.monitor.worked(10); 
	
					tables = new ArrayList<ConnectionObject>();
					// The parent's label is passed as the schema; column 3 of each row becomes the
					// label and column 2 the owner.
					result = conn.getTables(parent.getLabel());
					while (result.next()) {
						// Every table node shares this one childOperation instance;
						// ConnectionObject.run sets its parent before each use.
						tables.add(new ConnectionObject(result.getString(3), null, parent, childOperation, result.getString(2)));
					}
	
					ExtractTablesOperation.this.monitor.worked(70);
				} catch (Exception e) {
					// A partial list is dropped when anything fails.
					tables = null;
					exception = e;
				} finally {
					// The result set is closed before the connection id is released.
					SQLUtil.closeConnection(result, null, null);
					connection.closeConnection(connectionId);
				}
			}
		};
		
		executor.start();
		
		while (executor.isAlive()) {
			if (monitor.isCanceled()) {
				executor.interrupt();
				this.monitor.done();
				throw new InterruptedException(cancelMessage.toString());
			}
			Thread.sleep(1000);
		}
		
		this.monitor.done();

		if (exception != null) {
			throw new InvocationTargetException(exception);
		}
		
		// Reached only after success, so tables is non-null here, and the viewer is updated on the
		// calling thread, not the worker.
		for (Iterator<ConnectionObject> it = tables.iterator(); it.hasNext();) {
			schemaViewer.populateNewElement(it.next());
		}
	}

	public Exception getException() {
		return exception;
	}

	public void setChildOperation(SchemaOperation descOperation) {
		this.childOperation = descOperation;
	}

}
