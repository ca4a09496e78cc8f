/*
 * Checks an SQL query by preparing and executing it on a worker thread, while the JFace progress
 * runnable on the calling thread waits and polls for cancellation. Callers set a connection and
 * query, and optionally an incremental reader, then run it. Afterwards isValid, getErrorMessage
 * and getResultSet report the outcome, and close releases the result set and the borrowed
 * connection. When the statement has placeholders, the worker asks for values in a dialog on the
 * UI thread before executing. The worker and the caller share the fields valid, errorMessage,
 * resultSet and connectionId.
 */
package com.tordarel.gui.editors.query;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import java.lang.reflect.InvocationTargetException;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.aldetec.connection.jdbc.SQLIncremental;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.database.sql.JdbcSpecific;
import org.aldetec.database.sql.SqlConnection;
import org.aldetec.exception.ComponentNotReadyException;

/**
 * For a given SQL query, this class check it for validity. It gets a connection
 * to database, prepares the query by sql connection and then executes it, which
 * returns a resultset, which is kept. The resultset and the connection are
 * closed by {@link #close()}.
 * 
 */
public class QueryValidator implements IRunnableWithProgress {

    /**
     * Task name passed to beginTask at the start of each run; errorText prefixes every failure
     * message and cancelText becomes the message of the InterruptedException thrown on
     * cancellation.
     */
    private static final TextResource progressText = GraphEditor.getResources().createText(
            "DBMetadataSelectPage.ValidateProgress", "Validating query");
    private static final TextResource errorText = GraphEditor.getResources().createText(
            "DBMetadataSelectPage.ValidateError", "Query invalid");
    private static final TextResource cancelText = GraphEditor.getResources().createText(
            "DBMetadataSelectPage.ValidateCancel", "Validation cancelled");

    private java.lang.String query;
    private DBConnection connection;
    private java.lang.String errorMessage;
    private IProgressMonitor monitor;
    private ResultSet resultSet;
    private SQLIncremental incremental;
    /**
     * Starts true and is reset to true by each run; only dismissing the parameter dialog sets it
     * to false, and then the query is not executed and no result set is produced.
     */
    private boolean valid = true;

    /**
     * Key under which a run borrows a connection from the DBConnection; close releases the
     * connection registered under this same key.
     */
    private java.lang.String connectionId;

    /**
     * Sets a query to be validated.
     * 
     * @param query
     */
    public void setQuery(java.lang.String query) {
        // Null is rejected up front because the comparison below calls query.equals.
        Assert.notNull(query, "Query for validation must not be null");
        // The incremental statement is rebuilt whenever the text differs, keeping the old key
        // definition and position. If rebuilding fails, the previous incremental object is given
        // the new query, so the new query is the one validated.
        if (incremental != null && !query.equals(this.query)) {
            // recreate the incremental object
            Properties keyDef = incremental.getKey();
            Properties keyVal = (Properties) incremental.getPosition();
            try {
                this.incremental = new SQLIncremental(keyDef, query, keyVal);
            } catch (ComponentNotReadyException e) {
                incremental.setQuery(query);
            }
        }
        this.query = query;
    }

    /**
     * Sets a connection to be used for connecting the database.
     * 
     * @param connection
     */
    public void setConnection(DBConnection connection) {
        Assert.notNull(connection, "Conection for validation must not be null");
        this.connection = connection;
    }

    @Override
    public void run(IProgressMonitor progressMonitor) throws InvocationTargetException, InterruptedException {
        // Stored in a field so the worker thread can report progress on it; the units the worker
        // reports add up to 75 of the 100 declared, and its final done call completes the task.
        this.monitor = progressMonitor;
        monitor.beginTask(progressText.toString(), 100);

        // The query runs on its own thread so this method can keep polling for cancellation;
        // statement, connection and parameter list live on the thread object, while outcomes go to
        // the validator's fields.
        Thread executor = new Thread() {
            private PreparedStatement statement;
            private SqlConnection sqlConnection;
            private List<QueryParametersDialog.Parameter> parameters = new ArrayList<QueryParametersDialog.Parameter>();

            @Override
            public void run() {
                try {
                    // get connection
                    valid = true;
                    monitor.worked(15);
                    // A new key is made for every run, so a repeated run overwrites the previous
                    // key and close releases only the connection of the latest run.
                    connectionId = UUID.randomUUID().toString(); // unique connection user ID
                    sqlConnection = connection.getConnection(connectionId, JdbcSpecific.OperationType.READ);

                    monitor.worked(15);

                    // create prepared statement
                    if (incremental != null) {
                        try {
                            // With an incremental reader set, the reader prepares the statement
                            // itself; if it reports that it is not ready, the plain query text is
                            // prepared instead.
                            statement = incremental.updateQuery(sqlConnection);
                        } catch (ComponentNotReadyException e) {
                            statement = sqlConnection.prepareStatement(query);
                        }
                    } else {
                        statement = sqlConnection.prepareStatement(query);
                    }
                    monitor.worked(15);
                    // check query parameters

                    try {
                        // Parameter metadata gives the number of placeholders; a driver that
                        // cannot report it throws UnsupportedOperationException, handled below by
                        // a notice and execution without bound values.
                        ParameterMetaData meta = statement.getParameterMetaData();
                        int parameterCount = meta.getParameterCount();

                        if (parameterCount > 0) {
                            // syncExec runs the dialog on the UI thread and blocks the worker
                            // until it closes, so the chosen parameters or the cleared valid flag
                            // are in place before the check below.
                            Display.getDefault().syncExec(new Runnable() {
                                public void run() {
                                    QueryParametersDialog dialog = new QueryParametersDialog(Display.getCurrent()
                                            .getActiveShell(), query, parameterCount);
                                    if (dialog.open() == Window.OK) {
                                        parameters = dialog.getParameters();
                                    } else {
                                        valid = false;
                                    }
                                }
                            });
                        }
                    } catch (UnsupportedOperationException e) {
                        Display.getDefault().syncExec(new Runnable() {
                            public void run() {
                                MessageDialog.openInformation(Display.getDefault().getActiveShell(),
                                        "Limited DB driver functionality",
                                        "Cannot check parameters of entered query. "
                                                + "It won't be possible to view data if the query is paremeterized.");
                            }
                        });
                    }
                    // Nothing is executed when the parameter dialog was cancelled; errorMessage
                    // then keeps whatever an earlier run left, since it is cleared only after a
                    // successful execution.
                    if (valid) {
                        // some parameters are set, fill them into the statement
                        if (parameters != null) {
                            // JDBC parameter indexes start at 1, so list entry i binds placeholder
                            // i + 1; with two parameters, entries 0 and 1 fill placeholders 1 and
                            // 2.
                            for (int i = 0; i < parameters.size(); i++) {
                                QueryParametersDialog.Parameter param = parameters.get(i);
                                if (param.isNull()) {
                                    statement.setObject(i + 1, null);
                                } else {
                                    // A type id of Integer.MIN_VALUE means no SQL type is given,
                                    // so the value is bound without one and the driver chooses the
                                    // mapping; otherwise the id is passed as the target SQL type.
                                    if (param.getTypeId() == Integer.MIN_VALUE) {
                                        statement.setObject(i + 1, param.getValue());
                                    } else {
                                        statement.setObject(i + 1, param.getValue(), param.getTypeId());
                                    }
                                }
                            }
                        }
                        // execute query -> receive resultset
                        resultSet = statement.executeQuery();
                        // The result set is handed to the connection's JdbcSpecific hook for read
                        // operations and then kept open in the field for getResultSet.
                        sqlConnection.getJdbcSpecific().optimizeResultSet(resultSet, JdbcSpecific.OperationType.READ);

                        monitor.worked(30);
                        errorMessage = null;
                    }
                } catch (Exception se) {
                    // Any failure, from getting the connection through execution, becomes the
                    // error message with the exception text appended; valid stays true here, so
                    // callers must check getErrorMessage as well as isValid.
                    errorMessage = errorText.toString() + ": " + se.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$
                } finally {
                    // Called on every path, failures included, so the progress dialog finishes
                    // even when no result set was produced.
                    monitor.done();
                }
            }
        };

        executor.start();

        // The calling thread checks for cancellation once a second; on cancel it interrupts the
        // worker and throws at once, without waiting for the worker to end.
        while (executor.isAlive()) {
            if (progressMonitor.isCanceled()) {
                executor.interrupt();
                throw new InterruptedException(cancelText.toString());
            }
            Thread.sleep(1000);
        }
    }

    /**
     * Null after a successful execution; otherwise the prefixed failure text from run or close.
     */
    public java.lang.String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Open result set of the last successful execution, or null if none has run; it stays open
     * until close is called.
     */
    public ResultSet getResultSet() {
        return resultSet;
    }

    /**
     * Closes the result set, if one exists, and releases the connection borrowed by the last run,
     * even when that run failed before executing.
     */
    public void close() {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                // A failure to close the result set is reported through errorMessage instead of
                // being thrown, and the connection is still released below.
                errorMessage = errorText.toString() + ": " + e.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        if (connectionId != null) {
            connection.closeConnection(connectionId, JdbcSpecific.OperationType.READ);
        }
    }

    /**
     * setQuery rebuilds only an incremental reader already set here, and run prefers it over
     * preparing the plain query.
     */
    public void setIncremental(SQLIncremental incremental) {
        this.incremental = incremental;
    }

    /**
     * False only when the user cancelled the parameter dialog in the last run; an SQL error leaves
     * it true.
     */
    public boolean isValid() {
        return valid;
    }
}
