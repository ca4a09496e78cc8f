/*
 * Lets the user type a SQL query and, when Next is pressed, derives record metadata from the
 * columns that query returns and hands it to the following metadata editor page. The query editor
 * is built in createControl, so setGraph must run before it, and setConnection and setQuery only
 * after it. getNextPage drives the extraction: getMetadataModel passes the query to the shared
 * MetadataExtractor, runs it in a cancelable progress dialog and turns its outcome into page
 * messages. The extractor does the JDBC work on its own worker thread and publishes results under
 * a lock, only while that worker is still current.
 */
package com.tordarel.gui.wizard.metadata.db;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.query.SQLQueryEditor;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.metadata.MetadataEditorWizardPage;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.connection.jdbc.SQLUtil;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.database.sql.JdbcSpecific;
import org.aldetec.database.sql.QueryType;
import org.aldetec.database.sql.SqlConnection;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * This wizard page allows user to extract metadata from DB specified by a SQL query.
 */
public class DBMetadataSelectPage extends WizardPage implements SQLQueryEditor.ValidationListener {

	private static final TextResource nameText = GraphEditor.getResources().createText(
			"DBMetadataRetrievePage.Name", "Select metadata");
	private static final TextResource titleText = GraphEditor.getResources().createText(
			"DBMetadataRetrievePage.Title", "Select metadata to import");
	private static final TextResource descriptionText = GraphEditor.getResources().createText(
			"DBMetadataRetrievePage.Description", "Select metadata from schema or by query");

	private static final TextResource iconPath = GraphEditor.getResources().createText(
			"DBMetadataSelectPage.Icon", "icons/editor64.png");
	private static final TextResource validateCancelText = GraphEditor.getResources().createText(
			"DBMetadataSelectPage.ValidateCancel", "Validation cancelled");
	private static final TextResource extractProgressText = GraphEditor.getResources().createText(
			"DBMetadataSelectPage.ExtractProgress", "Extracting metadata");
	private static final TextResource extractSuccessText = GraphEditor.getResources().createText(
			"DBMetadataSelectPage.ExtractSuccess", "Metadata extracted");
	private static final TextResource extractErrorText = GraphEditor.getResources().createText(
			"DBMetadataSelectPage.ExtractError", "Metadata extraction failed");

	private static final String unknownTypeTitle = "Unknown field type";
	private static final String unknownTypeMessage = "There is at least one DB column with unknown type.\n"
			+ "On next page, please select appropriate Clover type for fields corresponding to these columns.\n"
			+ "If you're not sure what type to choose, 'string' should work in general.";

	/**
	 * One extractor serves every extraction on this page; setConnection fixes its connection, and
	 * getMetadataModel replaces its query before each run.
	 */
	private final MetadataExtractor extractor = new MetadataExtractor();

	private SQLQueryEditor queryEditor;

	private ETLGraph graph;
	
	public DBMetadataSelectPage() {
		super(nameText.toString(), titleText.toString(), IconRegistry.getDescriptor(iconPath.toString()));
		setDescription(descriptionText.toString());
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		
		GridLayout gridLayout = new GridLayout();
		container.setLayout(gridLayout);
		
		// Mirrors the editor's messages into the wizard's message area; an empty message becomes
		// null so the area is cleared rather than left blank.
		queryEditor = new SQLQueryEditor() {
			@Override
			public void showMessage(String msg) {
				super.showMessage(msg);
				if (StringUtils.isEmpty(msg))
					msg = null;
				DBMetadataSelectPage.this.setMessage(msg);
			}
		};
		
		queryEditor.addValidationListener(this);
		// The graph is read only here, so a later setGraph call no longer reaches the editor.
		queryEditor.setGraphElement(graph);
		queryEditor.createControl(container);
		
		setControl(container);
		
		HelpSupport.setHelp(getControl(), "DBMetadataSelectPage");
		setPageComplete(false);
	}
	
	/**
	 * queryEditor exists only after createControl, so calling this earlier fails. The extractor
	 * asserts the connection is not null. The result comes from the editor alone.
	 */
	public boolean setConnection(DBConnection connection) {
		boolean result = queryEditor.setConnection(connection);
		extractor.setValidationConnection(connection);
		
		return result;
	}
	
	@Override
	public boolean isPageComplete() {
		return true; // flipping to the next page is allowed at any time, even if the query is invalid
	}
	
	@Override
	public boolean canFlipToNextPage() {
		// isPageComplete always returns true, so the Next button depends only on whether the
		// wizard has a page after this one.
		if (!isPageComplete())
			return false;

		IWizard w = getWizard();

		if (w == null)
			return false;

		return w.getNextPage(this) != null;
	}
	
	@Override
	public IWizardPage getNextPage() {
		IWizard w = getWizard();
		if (w == null)
			return this;

		IWizardPage nextPage = w.getNextPage(this);
		if (nextPage == null) {
			Assert.fail("No page follows");
			return this;
		}

		// Only a MetadataEditorWizardPage receives the extracted model; any other page is returned
		// untouched after the assertion.
		if (nextPage instanceof MetadataEditorWizardPage) {
			// get metadata from DB
			GraphMetadata metadataModel = getMetadataModel();
			if (metadataModel == null)
				return this;
			
			((MetadataEditorWizardPage) nextPage).setMetadataModel(metadataModel);
			
			return nextPage;
		} else {
			Assert.fail("Unknown page follows");
			return nextPage;
		}
	}
	
	/**
	 * The progress dialog blocks until the extractor's run returns. A failure the worker records
	 * comes back through getErrorMessage and is shown as the page error. Cancelling throws
	 * InterruptedException, and any other exception from run is caught below and reported with the
	 * generic failure text. In either case the method returns null.
	 */
	public GraphMetadata getMetadataModel() {
		// get metadata from DB
		try {
			extractor.setValidationQuery(queryEditor.getQuery().getValue());
			new ProgressMonitorDialog(getShell()).run(true, true, extractor);

			if (extractor.getErrorMessage() != null) {
				// extraction failed, page is not valid
				updatePageState(false, extractor.getErrorMessage());
				return null;
			} else {
				// extraction was successful
				setMessage(extractSuccessText.toString());
				updatePageState(true, null);
			}

			// Unknown column types do not stop the wizard; the warning only tells the user to
			// choose a type on the next page.
			if (extractor.getRecordMetadata().hasFieldOfUnknownType()) {
				MessageDialog.openWarning(getShell(), unknownTypeTitle, unknownTypeMessage);
			}
			
			return extractor.getGraphMetadata();
		} catch (Exception e) {
			updatePageState(false, extractErrorText.toString());
		}
		return null;
	}

	/**
	 * The page counts as complete only when it is valid and there is no message. For example,
	 * (true, null) marks it complete, while (false, "...") shows the text and marks it incomplete.
	 */
	private void updatePageState(boolean isValid, String errorMessage) {
		setErrorMessage(errorMessage);
		setPageComplete(isValid && errorMessage == null);
	}

	@Override
	public void validChanged(boolean isValid) {
		setPageComplete(isValid);
	}
	
	/**
	 * Runs on the progress dialog's thread. It starts a separate worker for the blocking JDBC
	 * calls and checks for cancellation once a second. currentExecutor acts as a token: a worker
	 * writes its results only while it is still current, so a cancelled worker that finishes late
	 * cannot overwrite them.
	 */
	private class MetadataExtractor implements IRunnableWithProgress {

		private DBConnection connection;
		private String query;
		private GraphMetadata metadataModel;
		private DataRecordMetadata recordMetadata;
		private String errorMessage;
		private IProgressMonitor monitor;
		private Thread currentExecutor;

		public void setValidationQuery(String query) {
			Assert.notNull(query, "Query for validation must not be null");
			this.query = query;
		}
		
		public void setValidationConnection(DBConnection connection) {
			Assert.notNull(connection, "Conection for validation must not be null");
			this.connection = connection;
		}
		
		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			this.monitor = monitor;
			monitor.beginTask(extractProgressText.toString(), 100);
			Thread executor = new Thread() {
				public void run() {
					Statement st = null;
					ResultSet resultSet = null;
					// Each extraction obtains and releases its own connection under a fresh random
					// id.
					String connectionId = UUID.randomUUID().toString();
					try {
						// get connection
						monitor.worked(10);
						SqlConnection connection = MetadataExtractor.this.connection.getConnection(connectionId, JdbcSpecific.OperationType.READ);
						monitor.worked(10);

						// execute query
						st = connection.createStatement();
						// The JDBC specific rewrites the user's SQL into a validation form, using
						// a query type derived from the same text.
						String query = connection.getJdbcSpecific().getValidateQuery(MetadataExtractor.this.query, QueryType.fromSqlQuery(MetadataExtractor.this.query), true);

						// this may take some time
						resultSet = st.executeQuery(query);
						monitor.worked(40);

						// get metadata information
						ResultSetMetaData metadata = resultSet.getMetaData();

						// clean up intermediate result set
						if (connection.getJdbcSpecific().canCloseResultSetBeforeCreatingNewOne()) {
								// The column description was already taken from the result set.
								// Closing it early happens only where the JDBC specific allows it;
								// otherwise the finally block closes it.
								resultSet.close();
						}
						monitor.worked(20);

						DataRecordMetadata recordMetadata = SQLUtil.dbMetadata2jetel(metadata, connection.getJdbcSpecific(), false);
						// A record named "_" is renamed from its FROM clause, as guessTableName
						// shows.
						if (recordMetadata.getName().equals("_")) {
							recordMetadata.setName(guessTableName(MetadataExtractor.this.query));
						}
						// Runs after the renaming, so column sizes are looked up under the guessed
						// table name.
						SQLUtil.setSizeAttributeToColumnSizeIfPossible(recordMetadata, metadata, connection.getJdbcSpecific(), connection.getMetaData(), recordMetadata.getName());
						monitor.worked(20);
						
						// set graph metadata model
						GraphMetadata metadataModel = new GraphMetadata(null, recordMetadata);
						monitor.worked(5);
						// Locks on the same monitor that run uses to clear currentExecutor, so
						// publishing and cancellation cannot interleave.
						synchronized (MetadataExtractor.this) {
							if (currentExecutor == this) {
								MetadataExtractor.this.recordMetadata = recordMetadata;
								MetadataExtractor.this.metadataModel = metadataModel;
								errorMessage = null; // no error
							}
						}
					} catch (Exception se) {
						// log error
						GuiPlugin.logErrorMessage("Error occurred during metadata extraction from DB", se);

						// extract message from exception
						synchronized (MetadataExtractor.this) {
							if (currentExecutor == this) {
								errorMessage = extractErrorText.toString() + ": " + se.getLocalizedMessage();
								// fail
								MetadataExtractor.this.metadataModel = null;
							}
						}
					} finally {
						// Runs on success, failure or interrupt, so the statement is closed and
						// the connection is released under the same id it was obtained with.
						SQLUtil.closeConnection(resultSet, st, null);
						MetadataExtractor.this.connection.closeConnection(connectionId, JdbcSpecific.OperationType.READ);
					}
				}
			};
			// The token is set under the lock before the worker starts, so the worker's check
			// always sees it.
			synchronized (this) {
				currentExecutor = executor;
			}
			executor.start();
			// On cancel the token is cleared first, so a worker still running drops its results.
			// The worker is then interrupted and InterruptedException is thrown to the dialog.
			while (executor.isAlive()) {
				if (monitor.isCanceled()) {
					synchronized (this) {
						currentExecutor = null;
					}
					executor.interrupt();
					monitor.done();
					throw new InterruptedException(validateCancelText.toString());
				}
				// Completion is noticed up to one second late.
				Thread.sleep(1000);
			}
			monitor.done();
		}

		/**
		 * @return error message if an error occurred during metadata extraction; null otherwise;
		 */
		public String getErrorMessage() {
			return errorMessage;
		}
		
		/**
		 * @return extracted {@link GraphMetadata} if no exception raised during metadata extraction; null otherwise;
		 */
		public GraphMetadata getGraphMetadata() {
			return metadataModel;
		}
		
		/**
		 * @return extracted {@link DataRecordMetadata} if metadata extraction succeeded
		 */
		public DataRecordMetadata getRecordMetadata() {
			return recordMetadata;
		}
	}
	
	public ETLGraph getGraph() {
		return graph;
	}

	/**
	 * Takes effect only if called before createControl.
	 */
	public void setGraph(ETLGraph graph) {
		this.graph = graph;
	}
	
	/**
	 * Matches "from" in any case, followed by whitespace, and captures the next non-whitespace
	 * token.
	 */
	static Pattern fromPattern = Pattern.compile("from\\s+([^\\s]+)\\s*", Pattern.CASE_INSENSITIVE);
	static Pattern identifierPattern = Pattern.compile("(\\w+)");
	static String defaultTableName = "unknown";
	
	/**
	 * Takes the last dot-separated part of the token after FROM, then the first run of word
	 * characters in it. For example, "select * from sales.orders, items" captures "sales.orders,",
	 * gives the parts "sales" and "orders,", and returns "orders". A query without such a match
	 * returns "unknown".
	 */
	public static String guessTableName(String query) {
		Matcher m = fromPattern.matcher(query);
		
		if (m.find()) {
			String[] parts = m.group(1).split("\\.");
			if (parts != null && parts.length > 0) {
				Matcher m2 = identifierPattern.matcher(parts[parts.length - 1]);
				if (m2.find())
					return m2.group(1);
			}
		}
		
		return defaultTableName;
	}

	/**
	 * Delegates to the editor, so createControl must have run.
	 */
	public void setQuery(ExString query) {
		queryEditor.setQuery(query);
	}
}
