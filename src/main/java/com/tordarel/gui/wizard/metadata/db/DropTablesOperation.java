/*
 * Drops each named table over one database connection as a cancellable progress operation. run
 * starts a worker thread that opens a connection under a random id, issues one DROP TABLE per name
 * and closes the connection. The calling thread polls the monitor once a second, interrupting the
 * worker and throwing InterruptedException on cancel. A failure in the worker is stored and
 * rethrown as InvocationTargetException once the worker ends.
 */
package com.tordarel.gui.wizard.metadata.db;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.database.sql.SqlConnection;

public class DropTablesOperation implements IRunnableWithProgress {

	private final TextResource progressMessage = GraphEditor.getResources().createText("DropTableOperation.ProgressMessage","Droping tables");
	private final TextResource cancelMessage = GraphEditor.getResources().createText("DropTableOperation.CancelledMessage","Cancelled");

	private List<?> tableNames;
	private DBConnection connection;
	/**
	 * Written by the worker thread and read by run only after the worker has ended.
	 */
	private Exception exception = null;

	public DropTablesOperation(DBConnection connection, List<?> tablesNames) {
		this.connection = connection;
		this.tableNames = tablesNames;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		final IProgressMonitor progress = monitor;
		
		monitor.beginTask(progressMessage.toString(), 100);
		
		Thread executor = new Thread() {

			@Override
			public void run() {
				// A fresh id gives this run its own connection, which finally closes whatever the
				// outcome.
				String connectionId = UUID.randomUUID().toString();
				try {
					progress.worked(10);
					
					SqlConnection conn = connection.getConnection(connectionId);
					
					progress.worked(10); 
					
					// The remaining 80 units are split per table, e.g. 3 tables get 26 each.
					int progressStep = 80 / tableNames.size();
					for (Iterator<?> it = tableNames.iterator(); it.hasNext();) {
						// Each name is cast to String and appended to the statement as is.
						conn.createStatement().executeUpdate("DROP TABLE " + ((String)it.next()));
						progress.worked(progressStep);
					} 

					progress.worked(100);
				} catch (Exception e) {
					exception = e;
				} finally {
					connection.closeConnection(connectionId);
				}
			}
		};
		
		executor.start();
		
		while (executor.isAlive()) {
			if (monitor.isCanceled()) {
				executor.interrupt();
				monitor.done();
				throw new InterruptedException(cancelMessage.toString());
			}
			// A cancel is noticed within about a second.
			Thread.sleep(1000);
		}
		
		monitor.done();

		if (exception != null) {
			throw new InvocationTargetException(exception);
		}
		
	}

}
