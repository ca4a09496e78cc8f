/*
 * Fetches the schema names of a DB connection on a worker thread while the calling thread polls
 * for cancellation once a second. Each name becomes an unpopulated tree node that carries
 * childOperation for loading its content later. The nodes are added to the viewer only after the
 * worker ends without error. setConnection must be called before run; without a connection, run
 * returns at once with a null result.
 */
package com.tordarel.gui.wizard.metadata.db;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.database.sql.SqlConnection;

/**
 * {@link SchemaOperation} implementation. Extracts schemas from DB by calling
 * {@link SqlConnection#getSchemas()} and populates them in a {@link DBSchemaViewer}.
 */
class SchemaExtractOperation implements SchemaOperation {
	
	private final TextResource progressMessage = GraphEditor.getResources().createText("GetSchemaOperation.ProgressMessage", "Extracting schemas");
	private final TextResource cancelledMessage = GraphEditor.getResources().createText("ExtractSchemaOperation.CancelledMessage", "Cancelled");
	
	private DBSchemaViewer schemaViewer;
	
	private List<ConnectionObject> schemas;
	private DBConnection connection;

	/**
	 * Handed to every schema node this operation creates.
	 */
	private SchemaOperation childOperation;
	private ConnectionObject parent;
	private IProgressMonitor monitor;
	
	private Exception error;
	
	public SchemaExtractOperation(DBSchemaViewer schemaViewer, SchemaOperation childOperation) {
		this.schemaViewer = schemaViewer;
		this.childOperation = childOperation;
	}
	
	public List<ConnectionObject> getResult() {
		return schemas;
	}
	
	public void setConnection(DBConnection connection) {
		this.connection = connection;
	}
	
	public void setParent(ConnectionObject parent) {
		this.parent = parent;
	}
	
	@Override
	public void setChildOperation(SchemaOperation descOperation) {
		this.childOperation = descOperation;
	}
	
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		this.monitor = monitor;
		if (connection == null) {
			schemas = null;
			return;
		}
		
		error = null;
		
		monitor.beginTask(progressMessage.toString(), 100);
		
		Thread executor = new Thread() {
			public void run() {
				// A fresh id per run, released in the finally block even when fetching fails.
				String connectionId = UUID.randomUUID().toString();
				try {
					monitor.worked(10);
					SqlConnection conn = connection.getConnection(connectionId);
					monitor.worked(10);
					
					List<String> schemaNames = conn.getSchemas();
					
					// get all schemas, add new (yet unpopulated) tree nodes for each of them
					schemas = new ArrayList<ConnectionObject>();
					monitor.worked(5);
					for (String s : schemaNames)
						schemas.add(new ConnectionObject(s, null, parent, childOperation));
					monitor.worked(70);
					
					monitor.done();
				} catch (Exception e) {
					// The failure is stored and rethrown as InvocationTargetException once the
					// worker has ended, and the result stays null.
					schemas = null;
					error = e;
				} finally {
					connection.closeConnection(connectionId);
				}
			}
		};
		
		executor.start();
		while (executor.isAlive()) {
			// On cancel the worker is interrupted and InterruptedException is thrown, so no nodes
			// reach the viewer.
			if (monitor.isCanceled()) {
				executor.interrupt();
				monitor.done();
				throw new InterruptedException(cancelledMessage.toString());
			}
			Thread.sleep(1000);
		}
		
		monitor.done();
		
		if (error != null)
			throw new InvocationTargetException(error);
		
		// Runs on the thread that called run, after the worker has finished.
		if (schemas != null)
			for (ConnectionObject s : schemas)
				schemaViewer.populateNewElement(s);
	}
	
	public Exception getError() {
		return error;
	}

}
