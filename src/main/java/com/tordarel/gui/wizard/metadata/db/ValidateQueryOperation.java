/*
 * Checks an SQL query against a database as a cancellable progress operation, reporting problems
 * through getErrorMessage instead of throwing them. A worker thread builds a statement from the
 * query, an optional input record and an optional incremental setup, checks it against the output
 * metadata, then runs the validation. The calling thread polls once a second for cancel. The query
 * is taken from setQuery, so it must be set before run.
 */
package com.tordarel.gui.wizard.metadata.db;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.aldetec.connection.jdbc.SQLCloverStatement;
import org.aldetec.connection.jdbc.SQLIncremental;
import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.exception.ConfigurationProblem;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.metadata.DataRecordMetadata;

public class ValidateQueryOperation implements IRunnableWithProgress {

	private final static TextResource progressMessage = GraphEditor.getResources().createText("DBMetadataSelectPage.ValidateProgress", "Validating query");
	private final static TextResource cancelMessage = GraphEditor.getResources().createText("DBMetadataSelectPage.ValidateCancel", "Validation cancelled");
	
	private DBConnection connection;
	private String query;
	private DataRecordMetadata inMetadata;
	private DataRecordMetadata outMetadata;
	private SQLIncremental incremental;
	private String errorMessage;
	/**
	 * Passed to executeValidate; true unless setOptimizeSelectQuery changes it.
	 */
	private boolean optimizeSelectQuery = true;
		
	public ValidateQueryOperation(DBConnection connection, DataRecordMetadata inMetadata, DataRecordMetadata outMetadata) {
		super();
		this.connection = connection;
		this.inMetadata = inMetadata;
		this.outMetadata = outMetadata;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		// Cleared so a message from an earlier run does not survive a clean one.
		errorMessage = null;
		final IProgressMonitor progress = monitor;
		progress.beginTask(progressMessage.toString(), 100);
		
		Thread executor = new Thread() {
			
			@Override
			public void run() {
				//prepare input record
                DataRecord inRecord = (inMetadata == null) ? null : DataRecordFactory.newRecord(inMetadata);
        		// An input record exists only when input metadata was given, and is initialized
        		// before the statement uses it.
        		if (inRecord != null) {
        			inRecord.init();
        		}
        		
                SQLCloverStatement statement = null;
                String connectionId = UUID.randomUUID().toString();
				try {
					statement = new SQLCloverStatement(
						connection.getConnection(connectionId)
						, query, inRecord);
					// The incremental object is given the same query before it is attached.
					if (incremental != null) {
						incremental.setQuery(query);
						statement.setIncremental(incremental);
					}

					// Progress adds up to 10, 50 and 30 units out of 100.
					progress.worked(10);
					
					statement.init();
					
					progress.worked(50);

					try {
						ConfigurationStatus statementStatus = new ConfigurationStatus();
						statement.checkConfig(statementStatus, outMetadata, null);
						// When the check reports problems, the first one with ERROR severity wins,
						// else the first of any severity; validation still runs afterwards.
						if (statementStatus.size() > 0) {
							ConfigurationProblem problem = null;
							for (ConfigurationProblem configurationProblem: statementStatus) {
								if (configurationProblem.getSeverity() == ConfigurationStatus.Severity.ERROR) {
									problem = configurationProblem;
									break;
								}
							}
				
							errorMessage = problem != null ? problem.getMessage() : statementStatus.getFirst().getMessage();
					}
						// An SQLException from here replaces any message left by the configuration
						// check.
						statement.executeValidate(optimizeSelectQuery);
						System.out.println("validated " + statement.getQuery());
					} catch (SQLException e) {
						errorMessage = e.getMessage();
					} finally {
						progress.worked(30);
					}
				} catch (Exception se) {
					errorMessage = se.getMessage();
					return;
				} finally {
					if (statement != null) {
						try {
							statement.close();
						} catch (SQLException e) {
							GuiPlugin.log(e);
						}
					}
					connection.closeConnection(connectionId);
					// The monitor is ended here by the worker thread, not by run.
					progress.done();
				}
			}
		};
		
		executor.start();
		
		// run returns only when the worker ends; results are then read from getErrorMessage, and
		// only a cancel or an interrupt makes run throw.
		while (executor.isAlive()) {
			if (monitor.isCanceled()) {
				executor.interrupt();
				throw new InterruptedException(cancelMessage.toString());
			}
			Thread.sleep(1000);
		}
	}
	
	public SQLIncremental getIncremental() {
		return incremental;
	}

	public void setIncremental(SQLIncremental incremental) {
		this.incremental = incremental;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setConnection(DBConnection connection) {
		this.connection = connection;
	}

	public void setOptimizeSelectQuery(boolean optimizeSelectQuery) {
		this.optimizeSelectQuery = optimizeSelectQuery;
	}

}
