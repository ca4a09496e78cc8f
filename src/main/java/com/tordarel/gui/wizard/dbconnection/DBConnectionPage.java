/*
 * Builds a two-tab wizard page (basic and advanced) where the user sets up a database connection,
 * then turns what was entered into connection properties or a live engine connection. Each widget
 * listener writes into the shared `properties` map. `initialProperties` holds seed values from an
 * existing connection, a connection picked from the graph, or a loaded properties file;
 * `refreshControls` copies them into `properties` and into the widgets. Picking a driver in the
 * driver tree goes through `DriverSelectionListener`, which recomputes URL hints and the
 * JDBC-specific choice. `updateButtonState` decides whether the page is complete from the URL, the
 * JNDI name and the driver selection. `testConnection` runs `ConnectionTester` on a worker thread
 * under a progress dialog, and `getNextPage` hands a live connection, or its saved configuration,
 * to the next wizard page.
 */
package com.tordarel.gui.wizard.dbconnection;

import com.tordarel.commons.Assert;
import com.tordarel.gui.ConnectionLabelFormatter;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.plugin.runtime.CloverRuntime;
import com.tordarel.gui.plugin.runtime.CloverRuntimeException;
import com.tordarel.gui.plugin.runtime.CloverRuntimeRepository;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.GraphPropertyEditor;
import com.tordarel.gui.wizard.MessageSink;
import com.tordarel.gui.wizard.OutputPage;
import com.tordarel.gui.wizard.metadata.db.DBMetadataSelectPage;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.aldetec.connection.jdbc.driver.JdbcDriverDescription;
import org.aldetec.connection.jdbc.driver.JdbcDriverFactory;
import org.aldetec.connection.jdbc.specific.JdbcSpecificDescription;
import org.aldetec.connection.jdbc.specific.JdbcSpecificFactory;
import org.aldetec.data.Defaults;
import org.aldetec.database.sql.DBConnection.Holdability;
import org.aldetec.database.sql.DBConnection.TransactionIsolation;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.AldetecException;
import org.aldetec.util.ExceptionUtils;
import org.aldetec.util.crypto.Enigma;
import org.aldetec.util.property.PropertiesUtils;
import org.aldetec.util.property.PropertyRefResolver;
import org.aldetec.util.property.RefResFlag;
import org.aldetec.util.string.StringUtils;

/**
 * Page for database connection configuration. Enables to select a database driver from the
 * list of available JDBC drivers.
 * 
 */
public class DBConnectionPage extends WizardPage {

	/**
	 * Candidate URL templates. `computeUrlHints` offers only those that a loaded driver class
	 * accepts through `Driver.acceptsURL`, and `updateUrlHints` treats any of them as a
	 * placeholder it may replace rather than user text to keep.
	 */
	private static final List<String> urlHints = new ArrayList<String>();
	static {
		urlHints.add("jdbc:mysql://hostname:3306/database");
		urlHints.add("jdbc:oracle:thin:@hostname:1521:sid");
		urlHints.add("jdbc:db2://hostname:50000/database");
		urlHints.add("jdbc:sybase:Tds:hostname:5000/database");
		urlHints.add("jdbc:sybase:Tds:hostname:5000?ServiceName=database");
		urlHints.add("jdbc:sequelink://hostname:1433;DatabaseName=database");
		urlHints.add("jdbc:postgresql://hostname:5432/database");
		urlHints.add("jdbc:JTurbo://hostname:1433/database");
		urlHints.add("jdbc:hsqldb:hsql://hostname/database");
		urlHints.add("jdbc:ldap://hostname");
		urlHints.add("jdbc:qed:/path/to/database");
		urlHints.add("jdbc:relique:csv:/path/to/file");
		urlHints.add("jdbc:odbc:data-source-name");
		urlHints.add("jdbc:teradata://hostname:7060");
		urlHints.add("jdbc:jdbcprogress:T:hostname:6718:database");
		urlHints.add("jdbc:microsoft:sqlserver://hostname:1433;databaseName=database");
		urlHints.add("jdbc:informix-sqli://hostname:1525/database:INFORMIXSERVER=serverName");
		urlHints.add("jdbc:hive://hostname:10000/default");
	}

	// connection
	private DriverViewer driverPanel;

	private Text userText;            // connection user
	private Text jndiNameText;        // JNDI name
	private Text passwordText;        // connection password
	private Button encryptPasswordButton;
	private CCombo urlCombo;    // url
	/**
	 * URL loaded by the last `refreshControls`. When it is non-empty, `updateUrlHints` appends it
	 * after the driver hints so the user's own URL stays selectable after a driver change.
	 */
	private String savedUrl; 
	private ComboViewer jdbcSpecificViewer;
	private Text nameText; // connection name

	/**
	 * One tester instance is reused for every test; `setConnectionProperties` clears whatever it
	 * held from the previous run.
	 */
	private ConnectionTester connectionTester = new ConnectionTester();
	/**
	 * Working set of values that the widget listeners write into. It is rebuilt by
	 * `readControlValues`, seeded by `loadInitialProperties`, and copied by
	 * `getConnectionProperties` and `resolveProperties`.
	 */
	private Properties properties = new Properties();
	/**
	 * Seed values. `loadInitialProperties` removes every key it copied and `refreshControls` moves
	 * out the `jdbc.` entries, so afterwards this map holds only the leftovers exposed by
	 * `getAllProperties`.
	 */
	private Properties initialProperties = new Properties();

	private Button validateButton; // test connection

	private PageMessageSink messageSink = new PageMessageSink();
	private String encryptPassword;  // connection encryptPassword
	private ETLGraph graph;          // optional graph
	protected IResource projectResource;   // optional project 
	/**
	 * True only while `refreshControls` selects a driver itself, so that `DriverSelectionListener`
	 * keeps the JDBC-specific value loaded from the properties instead of deriving one from the
	 * driver.
	 */
	private boolean suppressDriverSelection = false;
	/**
	 * Result of the last `getConnectionProperties` call. It is false when the passphrase dialog
	 * was cancelled or encryption failed, and also before any call has been made.
	 */
	private boolean correctPassword;  // was the password correctly specified in the encrypt field?
	private GraphPropertyEditor jdbcPropertiesEditor; // editor of custom jdbc properties to modify
	/**
	 * Custom driver properties, stored without the `jdbc.` prefix; `toJdbcProperties` adds the
	 * prefix back when the editor values are read.
	 */
	private Properties customJdbcProperties = new Properties();
	/**
	 * Reset to true by `updateButtonState` and set to false by failed tests; callers read it
	 * through `isConnectionInvalid`.
	 */
	private boolean connectionValid = true;
	private Button threadSafeButton;
	private Combo transactionIsolationCombo;
	private Combo holdabilityCombo;
	private Combo connectionCombo;
	/**
	 * Description registered as GENERIC. It is the fallback when no specific is stored or matched,
	 * and stays null if the factory has none under that name.
	 */
	private JdbcSpecificDescription defaultJdbcSpecific;

	/**
	 * Handed to `DriverViewer` and used to filter the JDBC-specific list while the controls are
	 * built, so a replacement must be set before `createControl`.
	 */
	private DriverTreeFilter jdbcDriverFilter = new DriverTreeFilter();
	/**
	 * The three show flags are read only while `createBasicPage` builds the widgets, so their
	 * setters have effect only before `createControl`.
	 */
	private boolean showEncryptPassword = true;
	private boolean showJndi = true;
	private boolean showJdbcSpecific = true;

	/**
	 * Connection being edited, or the only database connection of the graph. It seeds
	 * `initialProperties` and preselects the entry in the connection combo.
	 */
	private DBConnection originalConnection;

	/**
	 * Constructs page for new connection creation dialog.
	 * 
	 * @param graph to get the directory of the graph and base path for relative paths
	 */
	public DBConnectionPage(DBConnection originalConnection, ETLGraph graph, boolean forceEmpty) {
		super(
				DBConnectionMessages.DBConnectionPage_databaseConnection,
				DBConnectionMessages.DBConnectionPage_databaseConnection,
				IconRegistry.getDescriptor("icons/editor64.png")); //$NON-NLS-1$
		this.graph = graph;
		setDescription(DBConnectionMessages.DBConnectionPage_defineDatabaseConnection);
		// An explicit connection wins. Otherwise, with a graph and `forceEmpty` false, the graph's
		// database connection is adopted only when there is exactly one; with zero or several the
		// page starts empty.
		if (originalConnection != null) {
			this.originalConnection = originalConnection;
		} else if (graph != null && !forceEmpty) {
			List<DBConnection> dbConnections = new ArrayList<>();
			for (Connection connection : graph.getConnections()) {
				if (connection instanceof DBConnection) {
					dbConnections.add((DBConnection) connection);
				}
			}
			if (dbConnections.size() == 1) {
				this.originalConnection = dbConnections.get(0);
			}
		}
		if (this.originalConnection != null) {
			try {
				// If reading the properties fails, the error is logged and shown, but construction
				// goes on with whatever was copied. The encrypt password is still taken below.
				initialProperties.putAll(this.originalConnection.getConnectionProperties(false, true, true));
			} catch (Exception e) {
				GuiPlugin.log(e);
				MessageDialog.openError(Display.getDefault().getActiveShell(), DBConnectionMessages.DBConnectionPage_error,
						DBConnectionMessages.DBConnectionPage_cannotEditConnection);
			}
			// Offered later as the initial value of the passphrase dialog in
			// `getConnectionProperties`.
			this.encryptPassword = this.originalConnection.getEncryptPassword();
		}
	}

	/**
	 * Merges into the seed map: existing keys are overwritten, nothing is cleared, and null is
	 * ignored. The values reach the widgets only on the next `refreshControls`.
	 */
	public void setInitialConnectionProperties(Properties connProperties) {
		if (connProperties != null) {
			this.initialProperties.putAll(connProperties);
		}
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		//control tabs
		CTabFolder container = new CTabFolder(parent,SWT.NONE);
		container.setLayout(new FillLayout());

		//create tabs
		CTabItem basicPropTab = new CTabItem(container,SWT.NONE);
		basicPropTab.setText(DBConnectionMessages.DBConnectionPage_basic);

		CTabItem advancedPropTab = new CTabItem(container,SWT.NONE);
		advancedPropTab.setText(DBConnectionMessages.DBConnectionPage_advanced);

		//fill the tab
		//basic tab's page (main page)
		Composite basicPropertiesComposite = createBasicPage(container);
		GridData gd = new GridData(GridData.FILL_BOTH);
		basicPropertiesComposite.setLayoutData(gd);

		//advanced anb thread tab's page
		Composite advancedPropertiesComposite = createAdvancedPage(container);
		
		gd = new GridData(GridData.FILL_BOTH);
		advancedPropertiesComposite.setLayoutData(gd);

		basicPropTab.setControl(basicPropertiesComposite);
		advancedPropTab.setControl(advancedPropertiesComposite);
		container.setSelection(basicPropTab);
		
		setControl(container);
		nameText.setFocus();

		// `refreshControls` writes into widgets on both tabs and into the JDBC properties editor,
		// so it must follow both page builders. Its `setText` calls also fire the modify
		// listeners, which write the same values back into `properties`.
		refreshControls();

		HelpSupport.setHelp(getControl(), "DBConnectionPage"); //$NON-NLS-1$

		// Runs after the values are loaded, so the page status reflects the loaded URL, JNDI name
		// and driver rather than the empty form.
		updateButtonState();
	}
	
	private Composite createAdvancedPage(Composite parent) {
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);	
		
		threadSafeButton = new Button(composite, SWT.CHECK);
		threadSafeButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 2, 1));
		threadSafeButton.setText(DBConnectionMessages.DBConnectionPage_threadSafeConnection);
		// Checked is the default, which matches `onThreadSafeChanged`: only an explicit "false" is
		// ever stored.
		threadSafeButton.setSelection(true);
		threadSafeButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				onThreadSafeChanged();
			}
		});
		
		Label transactionIsolationLabel = new Label(composite, SWT.NONE);
		transactionIsolationLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		transactionIsolationLabel.setText(DBConnectionMessages.DBConnectionPage_transactionIsolation);
		
		transactionIsolationCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		transactionIsolationCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The empty first item means the value is not set. The other items must match
		// `TransactionIsolation` constant names, because `onTransactionIsolationChanged` passes
		// the text to `valueOf`.
		transactionIsolationCombo.setItems(new String[] {"", "TRANSACTION_NONE", "READ_UNCOMMITTED", "READ_COMMITTED", "REPEATABLE_READ", "SERIALIZABLE"});
		transactionIsolationCombo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				onTransactionIsolationChanged();
			}
		});
		
		Label holdabilityLabel = new Label(composite, SWT.NONE);
		holdabilityLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		holdabilityLabel.setText(DBConnectionMessages.DBConnectionPage_holdability);
		
		holdabilityCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		holdabilityCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The empty item means not set; the other items must be `Holdability` constant names for
		// `valueOf` in `onHoldabilityChanged`.
		holdabilityCombo.setItems(new String[] {"", "HOLD_CURSORS", "CLOSE_CURSORS"});
		holdabilityCombo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				onHoldabilityChanged();
			}
		});
		
		// additional JDBC properties
		Group group = new Group(composite, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		group.setText(DBConnectionMessages.DBConnectionPage_customJDBCProperties);
		layout = new GridLayout();
		group.setLayout(layout);

		// The editor is built over `customJdbcProperties`; later reads go through `getValues()`
		// and are prefixed by `toJdbcProperties`.
		jdbcPropertiesEditor = new GraphPropertyEditor(group, customJdbcProperties, false);
		jdbcPropertiesEditor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		return composite;
	}
	
	/**
	 * Checked removes the key, so the engine default applies; unchecked stores "false". It is also
	 * called by `readControlValues` because that method clears the map first.
	 */
	private void onThreadSafeChanged() {
		if (threadSafeButton.getSelection()) {
			properties.remove("threadSafeConnection");
		} else {
			properties.setProperty("threadSafeConnection", "false");
		}
	}
	
	/**
	 * Stores the numeric code rather than the name: picking an entry stores
	 * `String.valueOf(code)`, and `refreshControls` reads it back through `fromCode`, with the
	 * name as a fallback. The empty entry removes the key.
	 */
	private void onTransactionIsolationChanged() {
		String newText = transactionIsolationCombo.getText();
		
		if (!StringUtils.isEmpty(newText)) {
			TransactionIsolation isolation = TransactionIsolation.valueOf(newText);
			properties.setProperty("transactionIsolation", String.valueOf(isolation.getCode()));
		} else {
			properties.remove("transactionIsolation");
		}
	}

	/**
	 * Same scheme as transaction isolation: the `Holdability` code is stored, and the empty entry
	 * removes the key.
	 */
	private void onHoldabilityChanged() {
		String newText = holdabilityCombo.getText();
		
		if (!StringUtils.isEmpty(newText)) {
			Holdability holdability = Holdability.valueOf(newText);
			properties.setProperty("holdability", String.valueOf(holdability.getCode()));
		} else {
			properties.remove("holdability");
		}
	}

	private Composite createBasicPage(Composite parent) {

		// init page layout
		Composite container = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
		gl.numColumns = 2;
        container.setLayout(gl);
		Label label;

		label = new Label(container, SWT.NONE);
		label.setText(DBConnectionMessages.DBConnectionPage_connection);

		Composite subContainer = new Composite(container, SWT.NONE);
		subContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout gl2 = new GridLayout();
        gl2.marginHeight = 0;
        gl2.marginWidth = 0;
		gl2.numColumns = 2;
        subContainer.setLayout(gl2);
		connectionCombo = new Combo(subContainer, SWT.DROP_DOWN | SWT.BORDER | SWT.READ_ONLY);
		connectionCombo.setLayoutData(new GridData(769));
		ComboViewer existingComboViewer = new ComboViewer(connectionCombo);
		existingComboViewer.setContentProvider(new ArrayContentProvider());
		existingComboViewer.setLabelProvider(new LabelProvider() {
			ConnectionLabelFormatter formatter = new ConnectionLabelFormatter();
			@Override
			public String getText(Object element) {
				if (element instanceof DBConnection) {
					formatter.setConnection((DBConnection) element);
					return formatter.getLabel();
				}
				return super.getText(element);
			}
		});
		// Only `DBConnection` entries of the graph are offered. A missing graph or a null
		// connection list gives just the placeholder entry.
		List<DBConnection> dbConns = new ArrayList<DBConnection>();
		if (getGraph() != null) {
			List<Connection> conns = getGraph().getConnections();
			if (conns != null) {
				for (Connection connection : conns) {
					if (connection instanceof DBConnection) {
						dbConns.add((DBConnection) connection);
					}
				}
			}
		}
		Object[] connections = new Object[dbConns.size()];
		connections = dbConns.toArray(connections);
		// Index 0 holds the "<custom>" string and the graph's connections follow from index 1.
		// Picking "<custom>" passes a non-connection to `setConnectionDataSource`, which clears
		// the seed values.
		Object[] connections2 = new Object[connections.length + 1];
		System.arraycopy(connections, 0, connections2, 1, connections.length);
		connections2[0] = "<custom>";
		existingComboViewer.setInput(connections2);
		existingComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				setConnectionDataSource(sel.getFirstElement());
			}
		});
		// Preselects by comparing formatted labels. If no label matches, index 0 ("<custom>")
		// stays selected; if two connections share a label, the first one wins.
		int selection = 0;
		if (originalConnection != null) {
			ConnectionLabelFormatter uiProvider = new ConnectionLabelFormatter();
			uiProvider.setConnection(originalConnection);
			String connectionLabel = uiProvider.getLabel();
			String[] items = connectionCombo.getItems();
			for (int i = 0; i < items.length; i++) {
				if (connectionLabel.equals(items[i])) {
					selection = i;
					break;
				}
			}
		}
		connectionCombo.select(selection);
		Button loadButton = new Button(subContainer, SWT.PUSH);
		loadButton.setText(DBConnectionMessages.DBConnectionPage_loadFromFile);
		// Lets the user pick one file with no parameters. A cancelled dialog returns null and
		// changes nothing; otherwise the combo is set back to "<custom>" before the file's values
		// are loaded.
		loadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				URLDialogConfiguration conf = new URLDialogConfiguration(graph);
				conf.setSingleURL(true);
				conf.useFileSelectionOnly();
				conf.setUseParameters(false);
				String result = ResourceUtil.getStringFromURLDialog(getShell(), conf);
				if (result == null) {
					return;
				}
				connectionCombo.select(0);
				setFileUrlDataSource(result);
			}
		});
		loadButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd = new GridData(769);
		gd.horizontalSpan = 2;
		gd.verticalAlignment = 5;
		label.setLayoutData(gd);

		label = new Label(container, SWT.NONE);
		label.setText(DBConnectionMessages.DBConnectionPage_name);

		nameText = new Text(container, SWT.SINGLE | SWT.BORDER);
		nameText.setLayoutData(new GridData(769));
		nameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				properties.setProperty("name", nameText.getText()); //$NON-NLS-1$
			}
		});
		// Fires the modify listener above, so `properties` holds "NewConnection" even before
		// `refreshControls`.
		nameText.setText("NewConnection"); //$NON-NLS-1$

        label = new Label(container, SWT.NONE);
        label.setText(DBConnectionMessages.DBConnectionPage_user);

        userText = new Text(container, SWT.SINGLE | SWT.BORDER);
        userText.setLayoutData(new GridData(769));
        userText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                properties.setProperty("user", userText.getText()); //$NON-NLS-1$
            }
        });

        label = new Label(container, SWT.NONE);
        label.setText(DBConnectionMessages.DBConnectionPage_password);

        Composite passwordComposite = new Composite(container, SWT.NONE);
        passwordComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout gridLayout = new GridLayout(3, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        passwordComposite.setLayout(gridLayout);
        passwordText = new Text(passwordComposite, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(new GridData(769));
        passwordText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // The password is stored as typed. It is transformed only when
                // `getConnectionProperties` encrypts it.
                properties.setProperty("password", passwordText.getText()); //$NON-NLS-1$
            }
        });
		encryptPasswordButton = new Button(passwordComposite, SWT.CHECK);
		encryptPasswordButton.setText(DBConnectionMessages.DBConnectionPage_encryptPassword);
		encryptPasswordButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sets only the checkbox and the `passwordEncrypted` flag; the password text
				// itself is left unchanged here.
				setPasswordEncrypted(encryptPasswordButton.getSelection());
			}
		});
		encryptPasswordButton.setVisible(showEncryptPassword);

		label = new Label(container, SWT.NONE);
		label.setText(DBConnectionMessages.DBConnectionPage_url);

		urlCombo = new CCombo(container, SWT.DROP_DOWN | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		urlCombo.setLayoutData(new GridData(769));
		urlCombo.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent e) {
				// The URL is one of the conditions for completing the page, so the status is
				// recomputed on every edit.
				properties.setProperty("dbURL", urlCombo.getText());
				updateButtonState();
			}
		});
		urlCombo.setToolTipText(DBConnectionMessages.DBConnectionPage_leaveFieldEmptyAndSelectDriver);

		label = new Label(container, SWT.NONE);
		label.setText(DBConnectionMessages.DBConnectionPage_jndi);
		label.setVisible(showJndi);

		jndiNameText = new Text(container, SWT.SINGLE | SWT.BORDER);
		jndiNameText.setLayoutData(new GridData(769));
		jndiNameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// A non-blank JNDI name lifts the URL and driver requirements in
				// `updateButtonState`, so each edit recomputes the status.
				properties.setProperty("jndiName", jndiNameText.getText());
				updateButtonState();
			}
		});
		jndiNameText.setVisible(showJndi);

		label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		gd = new GridData(769);
		gd.horizontalSpan = 2;
		gd.verticalAlignment = 5;
		label.setLayoutData(gd);

		label = new Label(container, SWT.NONE);
		label.setText(DBConnectionMessages.DBConnectionPage_jdbcSpecific);
		label.setVisible(showJdbcSpecific);

		Combo jdbcSpecificCombo = new Combo(container, SWT.DROP_DOWN | SWT.BORDER | SWT.READ_ONLY);
		jdbcSpecificCombo.setLayoutData(new GridData(769));
		jdbcSpecificViewer = new ComboViewer(jdbcSpecificCombo);
		jdbcSpecificViewer.setContentProvider(new ArrayContentProvider());
		jdbcSpecificViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof JdbcSpecificDescription) {
					return ((JdbcSpecificDescription) element).getName();
				}
				return super.getText(element);
			}
		});
		jdbcSpecificViewer.getCombo().setVisible(showJdbcSpecific);
		
		// The list is limited to descriptions that `jdbcDriverFilter` accepts, while the GENERIC
		// fallback is looked up in the full factory set.
		JdbcSpecificDescription[] descs = JdbcSpecificFactory.getAllJdbcSpecificDescriptions();
		defaultJdbcSpecific = JdbcSpecificFactory.getJdbcSpecificDescription("GENERIC");
		Object[] input = filterJdbcSpecificDescriptions(descs);
		jdbcSpecificViewer.setInput(input);

		jdbcSpecificViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Stores the description's database identifier, or an empty string when nothing is
				// selected.
				JdbcSpecificDescription jdbcSpecificDescription = getSelectedJdbcSpecific();
				if (jdbcSpecificDescription != null) {
					properties.setProperty("jdbcSpecific", jdbcSpecificDescription.getDatabase());
				} else {
					properties.setProperty("jdbcSpecific", "");
				}
			}
		});

		label = new Label(container, SWT.NONE);
		label.setText(DBConnectionMessages.DBConnectionPage_availableDrivers);
		gd = new GridData(769);
		gd.horizontalSpan = 2;
		gd.verticalAlignment = 20;
		label.setLayoutData(gd);

		Composite viewerCont = new Composite(container, SWT.NONE);
		viewerCont.setLayout(new FillLayout());
		gd = new GridData(1809);
		gd.horizontalSpan = 2;

		// `DriverSelectionListener` is registered here, and `messageSink` routes the viewer's
		// messages into this page's message area.
		driverPanel = new DriverViewer(getShell(), viewerCont, messageSink,
				new ISelectionChangedListener[] { new DriverSelectionListener() }, jdbcDriverFilter, graph);
		
		// set project URL for resolving relative URL of driver library
		if (graph != null) {
			driverPanel.setProjectURL(graph.getProjectURL());
		}
		viewerCont.setLayoutData(gd);

		validateButton = new Button(container, SWT.PUSH);
		validateButton.setText(getValidateButtonLabel());
		validateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				testConnection();
			}
		});

		gd = new GridData(1);
		gd.horizontalSpan = 2;
		Point optimalsizeSize = validateButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Pads the button's preferred width by 16 pixels. The button stays disabled until
		// `updateButtonState` finds the page complete.
		gd.widthHint = optimalsizeSize.x + 16;
		validateButton.setLayoutData(gd);
		validateButton.setEnabled(false);
		return container;
	}

	/**
	 * Subclasses can override this to relabel the test button; it is read once while the button is
	 * built.
	 */
	protected String getValidateButtonLabel() {
		return DBConnectionMessages.DBConnectionPage_validateConnection;
	}

	private Object[] filterJdbcSpecificDescriptions(JdbcSpecificDescription[] descs) {
		ArrayList<JdbcSpecificDescription> filteredDescs = new ArrayList<JdbcSpecificDescription>(descs.length);
		for (JdbcSpecificDescription desc : descs) {
			if (jdbcDriverFilter.accept(desc)) {
				filteredDescs.add(desc);
			}
		}
		return filteredDescs.toArray();
	}


	/**
	 * Returns null for an empty selection or a non-description element, and callers treat null as
	 * "no specific chosen".
	 */
	private JdbcSpecificDescription getSelectedJdbcSpecific() {
		StructuredSelection selection = (StructuredSelection) jdbcSpecificViewer.getSelection();
		if (!selection.isEmpty()) {
			Object result = ((StructuredSelection) jdbcSpecificViewer.getSelection()).getFirstElement();
			if (result instanceof JdbcSpecificDescription) {
				return (JdbcSpecificDescription) result;
			}
		}
		
		return null;	
	}
	
	/**
	 * Switches entered password to encrypted/decrypted state.
	 * @param encrypt
	 */
	protected void setPasswordEncrypted(boolean encrypt) {
		encryptPasswordButton.setSelection(encrypt);
		properties.setProperty("passwordEncrypted", Boolean.toString(encrypt)); //$NON-NLS-1$
	}

	/**
	 * @return true if the entered password is encrypted
	 */
	protected boolean isPasswordEncrypted() {
		return Boolean.parseBoolean(properties.getProperty("passwordEncrypted", "false")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return a database connection according to what's entered on this page.
	 * @throws ComponentNotReadyException if the connection cannot be initialized
	 * @throws CloverRuntimeException
	 */
	public org.aldetec.database.sql.DBConnection getConnectionInEngineFormat() throws CloverRuntimeException, ComponentNotReadyException {
		// Returns null instead of throwing when the page is incomplete. The caller owns the
		// returned connection and must free it, as the output-page branch of `getNextPage` does.
		if (!isPageComplete())
			return null;
		final Properties properties = resolveProperties();
		// The password in the working map is the plain text the user typed, so the engine must not
		// try to decrypt it.
		properties.setProperty("passwordEncrypted", "false");
		String driverLibrary = (String) properties.get("driverLibrary");
		if (driverLibrary != null) {
			String[] libraries = driverLibrary.split(DriverItem.PATH_SEPARATOR_REGEX);
			StringBuilder builder = new StringBuilder();
			// Each library path becomes the URL of its graph resource and is followed by a
			// separator. If no URL can be built, the raw path is kept and the failure is logged.
			for (String libraryPath : libraries) {
				if (libraryPath != null) {
					ICommonResource resource = ResourceUtil.getResource(graph, libraryPath);
					try {
						builder.append(resource.toURL()).append(Defaults.DEFAULT_PATH_SEPARATOR_REGEX);
					} catch (MalformedURLException e) {
						builder.append(libraryPath).append(Defaults.DEFAULT_PATH_SEPARATOR_REGEX);
						GuiPlugin.logErrorMessage(DBConnectionMessages.DBConnectionPage_failedToCreateURL + libraryPath, e);
					}
				}
			}
			builder.setLength(builder.length() - 1);	
			properties.put("driverLibrary", builder.toString());
		}

		
		final DBConnection connection = null;
		final org.aldetec.database.sql.DBConnection dbConnection = null;
		IResource container;
		if (getGraph() != null) { 
			container = getGraph().getContainer(); 
		} else { 
			container = getProjectResource(); 
		}

		// obtain current project runtime or get default runtime
		CloverRuntime runtime = null;
		// With neither a graph container nor a project resource, the default runtime builds the
		// connection; otherwise the runtime of the container's project does.
		if (container == null) {
			runtime = CloverRuntimeRepository.INSTANCE.getDefaultRuntime();
		} else {
			runtime = CloverRuntimeRepository.INSTANCE.getRuntime(container.getProject());
		}

		// The driver library URLs are prepared against the graph before the runtime builds the
		// connection, and `init` may throw `ComponentNotReadyException` to the caller.
		org.aldetec.database.sql.DBConnection dBconnection = runtime.getDBConnection(container, "_engine_connection_", DBConnection.prepareDriverLibraryURLs(properties, graph));
		dBconnection.init();
		
		return dBconnection;
	}

	/**
	 * @return user-entered connection properties.
	 */
	public Properties getConnectionProperties() {
		// Works on a copy, so the encryption below never changes the page's own state. Editor
		// values are added with the `jdbc.` prefix and override same-named keys.
		Properties properties = new Properties();
		properties.putAll(this.properties);
		properties.putAll(toJdbcProperties(jdbcPropertiesEditor.getValues()));
		// Callers should check `isCorrectPassword` afterwards. If the dialog is cancelled or
		// encryption fails, the returned password is still plain text and the flag is false.
		correctPassword = true; // just prepare for a possible negative result
		if (isPasswordEncrypted()) {
			PasswordInputDialog dialog = new PasswordInputDialog(
					getShell(),
					DBConnectionMessages.DBConnectionPage_encryptPassword,
					DBConnectionMessages.DBConnectionPage_enterPassword,
					encryptPassword,
					null);
			correctPassword = false; // now it's probably not correct
			if (dialog.open() == Window.OK) {
				try {
					// The passphrase entered in the dialog keys the `Enigma` cipher, and the
					// stored password is replaced by its encrypted form.
					properties.setProperty("password", new Enigma(dialog.getValue()).encrypt(properties.getProperty("password"))); //$NON-NLS-1$
					correctPassword = true; // finally it's correct
				} catch (AldetecException e) {
					MessageDialog.openError(getShell(), 
							DBConnectionMessages.DBConnectionPage_encryptError,
							DBConnectionMessages.DBConnectionPage_invalidEncryptDecryptPassword);
				}
			}
		}
		return properties;
	}
	
	/**
	 * Example: an editor entry with key ssl and value true becomes `jdbc.ssl=true`. Keys are cast
	 * to String, so a non-String key would raise a `ClassCastException`.
	 */
	private Properties toJdbcProperties(Properties properties) {
		Properties jdbcProperties = new Properties();
		for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			String value = properties.getProperty(key);
			jdbcProperties.setProperty("jdbc." + key, value);
		}
		return jdbcProperties;
	}
	
	/**
	 * Resolve driverLibrary property - if graph exists, convert relative path to absolute.
	 * @return connection properties
	 */
	private Properties resolveProperties() {
		final Properties properties = new Properties();		
		properties.putAll(this.properties);
		properties.putAll(toJdbcProperties(jdbcPropertiesEditor.getValues()));
		
		if (graph != null) {
			// convert all separate driver library paths to absolute url
			String property = properties.getProperty("driverLibrary");
			if (property != null) {
				try {
					StringBuilder builder = new StringBuilder();
					// Each path is resolved against the graph and joined with the separator; the
					// substring below removes the trailing one. On `MalformedURLException` the
					// original value is kept and an error is shown.
					for (String libraryPath : property.split(DriverItem.PATH_SEPARATOR_REGEX)) {
						builder.append(ResourceUtil.getResource(graph, libraryPath).toURL().toString()).append(DriverItem.PATH_SEPARATOR_REGEX);
					}
					properties.put("driverLibrary", builder.toString().substring(0, builder.length() - DriverItem.PATH_SEPARATOR_REGEX.length()));
				} catch (MalformedURLException e) {
					setErrorMessage(DBConnectionMessages.DBConnectionPage_failedToResolveDirPath + properties.getProperty("driverLibrary"));
					GuiPlugin.log(e);
				}
			}
			// Resolves parameter references in every value, with special-character handling off,
			// using the graph's own resolver.
			graph.getRefResolver().resolveAll(properties, RefResFlag.SPEC_CHARACTERS_OFF);
		}
		return properties;
	}

	/**
	 * Checks whether the connection properties are set valid. Displays error message if necessary.
	 */
	protected void testConnection() {
		try {
			final Properties properties = resolveProperties();
			for (Object value : properties.values()) {
				if (((String) value).matches("^\\$\\{.*\\}$")) {
					setStatus(true, DBConnectionMessages.DBConnectionPage_cannotResolveParam + value, WizardPage.WARNING);
					return;
				}
			}
			
			connectionTester.setConnectionProperties(properties);
			
			// The tester runs on a non-UI thread with a Cancel button, and this call blocks until
			// it finishes. A reported error keeps the page complete but marks the connection
			// invalid.
			new ProgressMonitorDialog(getShell()).run(true, true, connectionTester);
			if (connectionTester.getErrorMessage() != null) {
				setStatus(true, connectionTester.getErrorMessage());
				connectionValid = false;
			} else {
				setStatus(true, DBConnectionMessages.DBConnectionPage_connectionValid, WizardPage.INFORMATION);
				connectionValid = true;
			}
		} catch (InvocationTargetException e) {
			// `run` wraps any throwable in `InvocationTargetException`. A missing class means a
			// missing driver and makes the page incomplete; any other cause also makes it
			// incomplete but leaves `connectionValid` as it was.
			if (e.getTargetException() instanceof NoClassDefFoundError) {
				setStatus(false, DBConnectionMessages.DBConnectionPage_connectionInvalidMissingDriver);
				connectionValid = false;
			} else {
				setStatus(false, DBConnectionMessages.DBConnectionPage_connectionInvalid + e.getMessage());
			}
		} catch (Exception e) {
			// This also catches the `InterruptedException` thrown on cancel, so a cancelled test
			// leaves the page complete but marks the connection invalid.
			setStatus(true, DBConnectionMessages.DBConnectionPage_connectionInvalid + e.getMessage());
			connectionValid = false;
		}
	}

	/**
	 * @return true if the entered database connection is definitively invalid
	 */
	public boolean isConnectionInvalid() {
		// True only when a test has failed since the last `updateButtonState`, which resets the
		// flag.
		return !connectionValid;
	}

	private void updateButtonState() {
		// With a blank JNDI name, both a URL and a selected driver are required. With any JNDI
		// name the page is complete and the test button is enabled.
		connectionValid = true; // just restore this state, so we can recompute it
		if (StringUtils.isBlank(jndiNameText.getText())) { // setting validity only when the jndi name is empty
			if (StringUtils.isBlank(urlCombo.getText())) {
				setStatus(false, DBConnectionMessages.DBConnectionPage_missingJDBCURL);
				validateButton.setEnabled(false);
				return;
			} else if (!driverPanel.hasSelectedDriver()) {
				setStatus(false, DBConnectionMessages.DBConnectionPage_noDriverSelected);
				validateButton.setEnabled(false);
				return;
			}
		} // otherwise the JNDI name can be assumed to be at least partially correct
		// A null message clears whatever warning, error or information was shown before.
		setStatus(true, null);
		validateButton.setEnabled(true);
	}

	/**
	 * Message type and completeness are set independently, so a page can be complete and show a
	 * warning. `canFlipToNextPage` still blocks on any message that is not informational.
	 */
	private void setStatus(boolean valid, String message, int type) {
		setMessage(message, type);
		setPageComplete(valid);
	}

	private void setStatus(boolean valid, String message) {
		setStatus(valid, message, WizardPage.ERROR);
	}

	private void loadInitialProperties() {
		// Each listed key is always present afterwards, with an empty or default value when not
		// seeded. `properties` is not cleared first, so keys it already held are kept.
		properties.setProperty("user", initialProperties.getProperty("user", ""));
		properties.setProperty("password", initialProperties.getProperty("password", ""));
		properties.setProperty("dbURL", initialProperties.getProperty("dbURL", ""));
		properties.setProperty("jndiName", initialProperties.getProperty("jndiName", ""));
		properties.setProperty("name", initialProperties.getProperty("name","NewConnection"));
		properties.setProperty("passwordEncrypted", initialProperties.getProperty("passwordEncrypted", "false"));
		properties.setProperty("jdbcSpecific", initialProperties.getProperty("jdbcSpecific", ""));
		properties.setProperty("database", initialProperties.getProperty("database", ""));
		properties.setProperty("dbDriver", initialProperties.getProperty("dbDriver", ""));
		properties.setProperty("driverLibrary", initialProperties.getProperty("driverLibrary", ""));
		properties.setProperty("threadSafeConnection", initialProperties.getProperty("threadSafeConnection", ""));
		properties.setProperty("transactionIsolation", initialProperties.getProperty("transactionIsolation", ""));
		properties.setProperty("holdability", initialProperties.getProperty("holdability", ""));
		
		// Custom editor values go in without the prefix, which keeps them out of the prefixed seed
		// keys handled later.
		properties.putAll(customJdbcProperties);
		
		// Removes from the seed map every key now held in `properties`. For example, seeds
		// {user=a, foo=1, jdbc.ssl=true} leave only foo and jdbc.ssl, and `refreshControls` later
		// moves out jdbc.ssl.
		for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			initialProperties.remove(key);
		}
		
	}

	private void refreshControls() {
		loadInitialProperties();
		// Each `setText` fires a modify listener that writes the same value back into
		// `properties`. The URL listener also recomputes the page status.
		userText.setText(properties.getProperty("user", ""));
		passwordText.setText(properties.getProperty("password", ""));
		savedUrl = properties.getProperty("dbURL", "");
		urlCombo.setText(properties.getProperty("dbURL", ""));
		nameText.setText(properties.getProperty("name", "NewConnection"));
		jndiNameText.setText(properties.getProperty("jndiName", ""));
		encryptPasswordButton.setSelection(Boolean.valueOf(properties.getProperty("passwordEncrypted", "false")));
		String jdbcSpecific = properties.getProperty("jdbcSpecific");
		
		// A stored identifier is looked up in the factory; if the lookup fails, the current
		// selection stays. With no stored value, GENERIC is used, or the first item when GENERIC
		// is absent.
		if (!StringUtils.isEmpty(jdbcSpecific)) {
			JdbcSpecificDescription jdbcSpecificDescription = JdbcSpecificFactory.getJdbcSpecificDescription(jdbcSpecific);
			if (jdbcSpecificDescription != null) {
				jdbcSpecificViewer.setSelection(new StructuredSelection(jdbcSpecificDescription));
			}
		} else if (defaultJdbcSpecific != null) {
			jdbcSpecificViewer.setSelection(new StructuredSelection(defaultJdbcSpecific));
		} else {
			jdbcSpecificViewer.getCombo().select(0);
		}
		
		// consume dbDriver and driverLibrary property from initial settings
		String driver = (String) initialProperties.remove("dbDriver");
		if (driver == null || driver.length() == 0) {
			driver = properties.getProperty("dbDriver");
		}
		String driverLibrary = null;
		if (driver != null && driver.length() > 0) {
			driverLibrary = (String) initialProperties.remove("driverLibrary");
			if (driverLibrary == null || driverLibrary.length() == 0) { // driverLibrary may not be specified
				driverLibrary = properties.getProperty("driverLibrary"); 
			}
			try {
				// URL-decodes the library list, for example "lib%20dir/x.jar" becomes "lib
				// dir/x.jar". An unsupported charset leaves the string as it was.
				driverLibrary = URLDecoder.decode(driverLibrary, "ASCII");
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			// let's find if database name points to a specific jdbc driver and use the driver
			String database = properties.getProperty("database", null);
			JdbcDriverDescription description = null;
			if (!StringUtils.isEmpty(database)) {
				description = JdbcDriverFactory.getJdbcDriverDescriptor(database);
			}
			driver = description == null ? database : description.getDbDriver();
		}
		
		String threadSafeValue = properties.getProperty("threadSafeConnection");
		// An empty value keeps the current checkbox state instead of forcing it off.
		if (!StringUtils.isEmpty(threadSafeValue)) {
			threadSafeButton.setSelection(Boolean.valueOf(threadSafeValue));
		}
		
		String isolationValue = properties.getProperty("transactionIsolation");
		if (!StringUtils.isEmpty(isolationValue)) {
			try {
				// Tries the numeric code first: for example "2" goes through `fromCode`. A name
				// such as "READ_COMMITTED" fails to parse and is then tried with `valueOf`.
				// Unknown values show an error and leave the combo unchanged.
				TransactionIsolation isolation = TransactionIsolation.fromCode(Integer.valueOf(isolationValue));
				if (isolation == null) {
					MessageDialog.openError(getShell(), 
							DBConnectionMessages.DBConnectionPage_warning, 
							DBConnectionMessages.DBConnectionPage_invalidTransactionIsolation + isolationValue);
				} else {
					transactionIsolationCombo.setText(isolation.toString());
				}
			} catch (NumberFormatException e) {
				try {
					TransactionIsolation isolation = TransactionIsolation.valueOf(isolationValue);
					transactionIsolationCombo.setText(isolation.toString());
				} catch (IllegalArgumentException e1) {
					MessageDialog.openError(getShell(), 
							DBConnectionMessages.DBConnectionPage_warning, 
							DBConnectionMessages.DBConnectionPage_invalidTransactionIsolation + isolationValue);
				}
			}
		}
		
		String holdabilityValue = properties.getProperty("holdability");
		if (!StringUtils.isEmpty(holdabilityValue)) {
			try {
				// Same code-then-name parsing as transaction isolation, with the holdability
				// message used for unknown values.
				Holdability holdability = Holdability.fromCode(Integer.valueOf(holdabilityValue));
				if (holdability == null) {
					MessageDialog.openError(getShell(), 
							DBConnectionMessages.DBConnectionPage_warning, 
							DBConnectionMessages.DBConnectionPage_invalidHoldability + holdabilityValue);
				} else {
					holdabilityCombo.setText(holdability.toString());
				}
			} catch (NumberFormatException e) {
				try {
					Holdability holdability = Holdability.valueOf(holdabilityValue);
					holdabilityCombo.setText(holdability.toString());
				} catch (IllegalArgumentException e1) {
					MessageDialog.openError(getShell(), 
							DBConnectionMessages.DBConnectionPage_warning,
							DBConnectionMessages.DBConnectionPage_invalidHoldability + holdabilityValue);
				}
			}
		}

		if (driver != null && driver.length() > 0) {
			boolean selected = false;
			try {
				// `addDriver` reports whether the driver can be selected. An ill-formed library
				// list shows a warning and no driver is selected.
				selected = driverPanel.addDriver(driver, driverLibrary);
			} catch (IllegalArgumentException e) {
				// driverLibrary is not well formed
				GuiPlugin.log(e);
				MessageDialog.openError(getShell(), DBConnectionMessages.DBConnectionPage_warning, e.getMessage());
			}
			if (selected) {
				driverPanel.refreshViewer();
				// The flag is set around the programmatic selection so the listener keeps the JDBC
				// specific chosen above instead of deriving a new one.
				suppressDriverSelection = true;
				driverPanel.selectDriver(driver);
				suppressDriverSelection = false;
			}
		}

		// copy all defined custom JDBC properties to the JDBC properties editor
		Set<String> keys = new HashSet<String>();
		// Keys are copied first because the loop below removes entries from `initialProperties`,
		// which is unsafe while iterating over its key set.
		for (Iterator iterator = initialProperties.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			keys.add(key);
		}
		for (String key : keys) {
			String value = initialProperties.getProperty(key);
			if (key.startsWith("jdbc.")) {
				initialProperties.remove(key);
				// The prefix is stripped for the editor, for example `jdbc.ssl=true` becomes
				// ssl=true; keys without the prefix stay in the seed map.
				customJdbcProperties.setProperty(key.substring("jdbc.".length()), value);
			}
		}
		jdbcPropertiesEditor.setValues(customJdbcProperties);
	}

	@Override
	public boolean canFlipToNextPage() {
		// If there is a message other than an informational one, the user must not be able to click "Next"
		if (getMessage() != null && getMessageType() != IStatus.INFO)
			return false;

		IWizard wizard = getWizard();
		if (wizard == null)
			return false;

		return wizard.getNextPage(this) != null;
	}

	@Override
	public IWizardPage getNextPage() {
		// An incomplete page yields no next page, so no connection is attempted.
		if (!isPageComplete())
			return null;

		IWizard wizard = getWizard();
		if (wizard == null)
			return null;

		IWizardPage nextPage = wizard.getNextPage(this);

		if (nextPage == null) {
			return null;
		} else if (nextPage instanceof DBMetadataSelectPage) {
			// The metadata page receives a live connection. If creating it throws, or the page
			// rejects it, an error is shown and the wizard stays on this page.
			org.aldetec.database.sql.DBConnection connection = null;
			try {
				connection = getConnectionInEngineFormat();
				if (connection != null && !((DBMetadataSelectPage) nextPage).setConnection(connection)) {
					setErrorMessage(DBConnectionMessages.DBConnectionPage_unableToEstablishConnection);
					return null;
				}
			} catch (Exception e) {
				GuiPlugin.log(e);
				setErrorMessage(DBConnectionMessages.DBConnectionPage_unableToEstablishConnection + ExceptionUtils.getMessage(e));
			}
			if (connection == null) {
				return null;
			}
			return nextPage;
		} else if (nextPage instanceof OutputPage) {
			// The output page receives the connection's saved configuration as bytes. The
			// temporary connection is freed once the configuration has been written.
			ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
			try {
				org.aldetec.database.sql.DBConnection connectionInEngineFormat = getConnectionInEngineFormat();
				connectionInEngineFormat.saveConfiguration(stream);
				stream.flush();
				connectionInEngineFormat.free();
				((OutputPage) nextPage).setInitialContents(stream.toByteArray());
			} catch (Exception e) {
				GuiPlugin.log(e);
				setErrorMessage(e.getMessage());
				return null;
			}
			return nextPage;
		}
		// Only the two page types above are expected to follow; any other page fails the
		// assertion.
		Assert.fail("Unknown page follows");
		return nextPage;
	}

	private void readControlValues() {
		// Clearing drops keys such as `database`, `dbDriver`, `driverLibrary` and any loaded
		// extras; the driver ones are supplied again by the selected driver's properties at the
		// end.
		properties.clear();

		String name = null; 
		if ((name = nameText.getText()) != null) {
			properties.setProperty("name", name); //$NON-NLS-1$
		}
		
		String userName = null;
		if ((userName = userText.getText()) != null) {
			properties.setProperty("user", userName); //$NON-NLS-1$
		}
		
		String password = null;
		if ((password = passwordText.getText()) != null) {
			properties.setProperty("password", password); //$NON-NLS-1$
		}

		String url = null;
		if ((url = urlCombo.getText()) != null) {
			properties.setProperty("dbURL", url);
		}

		String jndiName = null;
		if ((jndiName = jndiNameText.getText()) != null) {
			properties.setProperty("jndiName", jndiName);
		}

		boolean passwordEncrypted = false;
		// Written only when checked, so an unchecked box leaves the key absent, which
		// `isPasswordEncrypted` reads as false.
		if (passwordEncrypted = encryptPasswordButton.getSelection()) {
			properties.setProperty("passwordEncrypted", Boolean.toString(passwordEncrypted)); //$NON-NLS-1$			
		}
		
		// save JDBC specific
		JdbcSpecificDescription jdbcSpecificDescription = getSelectedJdbcSpecific();
		if(jdbcSpecificDescription != null){
			properties.setProperty("jdbcSpecific", jdbcSpecificDescription.getDatabase());
		}
		
		// The advanced-tab keys were dropped by the clear above, so their handlers run again to
		// restore them from the current widget values.
		onThreadSafeChanged();
		onTransactionIsolationChanged();
		onHoldabilityChanged();
		
		Properties selectedDriverProperties = driverPanel.getSelectedDriverProperties();
		// Merged last, so the selected driver's values override any same-named keys set from the
		// widgets.
		if (selectedDriverProperties != null)
			properties.putAll(selectedDriverProperties);
	}

	/**
	 * Captures the widget values into `properties` and then saves the driver viewer's preferences.
	 */
	public void saveState() {
		readControlValues();
		driverPanel.savePreferences();
	}

	private void computeUrlHints() {
		// Hints supplied by the driver entry win. Otherwise each driver class found in the driver
		// library is instantiated and asked which templates it accepts.
		String[] hints = driverPanel.getSelectedDriverHints();
		if (hints != null) {
			updateUrlHints(hints);
			return;
		}
		// A `LinkedHashSet` keeps the order of `urlHints` and drops duplicates when several driver
		// classes accept the same template.
		Set<String> hintSet = new LinkedHashSet<String>();
		Properties driverProperties = driverPanel.getSelectedDriverProperties();
		if (driverProperties != null && driverProperties.get("driverLibrary") != null) {
			String driverLibrary = (String) driverProperties.get("driverLibrary"); //$NON-NLS-1$
			Iterable<Class<Driver>> driverClasses;
			try {
				driverClasses = driverPanel.findDriverClasses(driverLibrary);
				for (Class<?> driverClass : driverClasses) {
					try {
						Driver driver = (Driver) driverClass.newInstance();
						for (String url : urlHints) {
							if (driver.acceptsURL(url)) {
								hintSet.add(url);
							}
						}
					} catch (Throwable t) {
						// ignored
					}
				}
			} catch (CloverRuntimeException e) {
				// A failure to find driver classes shows the error and leaves the current hints
				// unchanged. Without a driver library, the hint list becomes empty apart from the
				// saved URL.
				setErrorMessage(e.getMessage());
				return;
			}
		}
		setErrorMessage(null);
		updateUrlHints(hintSet.toArray(new String[hintSet.size()]));
	}

	/**
	 * The parameter shadows the static list, which is why the check below qualifies it with the
	 * class name. Example: hints [a, b] and saved URL u give items [a, b, u].
	 */
	private void updateUrlHints(String[] urlHints) {
		String oldText = urlCombo.getText();
		// The saved URL is appended after the hints
		if (!savedUrl.isEmpty()) {
			String[] newUrlHints = Arrays.copyOf(urlHints, urlHints.length + 1);
			newUrlHints[urlHints.length] = savedUrl;
			urlCombo.setItems(newUrlHints);
		} else {
			urlCombo.setItems(urlHints);
		}
		// The current text is kept only when it looks like the user's own URL, meaning it is
		// non-empty and not a known hint; otherwise the first item is selected.
		if (StringUtils.isEmpty(oldText) || driverPanel.getAllDriverHints().contains(oldText) || DBConnectionPage.urlHints.contains(oldText)) {
			urlCombo.deselectAll();
			urlCombo.select(0);
		} else {
			urlCombo.setText(oldText);
		}
	}

	/**
	 * @return the encryption password of the original connection
	 */
	public String getEncryptPassword() {
		return encryptPassword;
	}

	public ETLGraph getGraph() {
		return graph;
	}

	/**
	 * @return true if the user has entered the correct password encrypt password
	 */
	public boolean isCorrectPassword() {
		// Refers to the last `getConnectionProperties` call; the value is false before any call.
		return correctPassword;
	}
	
	/**
	 * Sets database connection origin data source from the selected {@link DBConnection}, any other value unsets the source.
	 * 
	 * @param obj - selected {@link DBConnection} in datasource {@link Combo} or another value
	 */
	public void setConnectionDataSource(Object obj) {
		// A connection's properties are merged into the seed map, then the controls are reloaded.
		// Any other value, such as the "<custom>" entry, clears the seeds so the fields fall back
		// to their defaults.
		if (obj instanceof DBConnection) {
			DBConnection dbConnectionTemplate = (DBConnection) obj;
			try {
				setInitialConnectionProperties(dbConnectionTemplate.getConnectionProperties(false, true));
				refreshControls();
			} catch (Exception e) {
				// A failure is logged only, and the controls are not reloaded.
				GuiPlugin.logErrorMessage(e.getMessage(), e);
			}
		} else {
			initialProperties.clear();
			refreshControls();
		}	
	}
	
	/**
	 * Sets database connection origin data source from a selected properties file.
	 * 
	 * @param fileUrl - URL of the selected properties file
	 */
	public void setFileUrlDataSource(String fileUrl) {
			// Loads the file into the seed map and reloads the controls even after an error. A
			// missing file is reported with parameter references in its path resolved.
			PropertyRefResolver refResolver = new PropertyRefResolver();	
			try {
				InputStream inputStream = null;
				ICommonResource resource = ResourceUtil.getResource(graph, fileUrl);
				inputStream = resource.getInputStream();
				PropertiesUtils.loadProperties(initialProperties, inputStream);
			} catch (FileNotFoundException e) {
				setErrorMessage(DBConnectionMessages.DBConnectionPage_file + refResolver.resolveRef(fileUrl) + DBConnectionMessages.DBConnectionPage_notFound);
			} catch (Exception e) {
				setErrorMessage(e.getMessage());
			}
			refreshControls();
	}
	
	/**
	 * Sets a custom filter for selectable JDBC drivers. A driver item must be accepted by
	 * the filter to appear in the drivers list.
	 * @param jdbcDriverFilter
	 */
	public void setJdbcDriverFilter(DriverTreeFilter jdbcDriverFilter) {
		// Must be called before `createControl`, because the filter is read while the driver
		// viewer and the JDBC-specific list are built.
		this.jdbcDriverFilter = jdbcDriverFilter;
	}
	
	/**
	 * Sets whether the encrypt/decrypt password checkbox should be initially visible.
	 * @param showEncryptPassword
	 */
	public void setShowEncryptPassword(boolean showEncryptPassword) {
		this.showEncryptPassword = showEncryptPassword;
	}
	
	/**
	 * Sets whether the JDBC Specific mapping combo should be initially visible.
	 * @param showJdbcSpecific
	 */
	public void setShowJdbcSpecific(boolean showJdbcSpecific) {
		this.showJdbcSpecific = showJdbcSpecific;
	}
	
	/**
	 * Sets whether the name of JNDI resource widget should be initially visible.
	 * @param showJndi
	 */
	public void setShowJndi(boolean showJndi) {
		this.showJndi = showJndi;
	}
	
	/**
	 * @return current project resource 
	 */
	public IResource getProjectResource() {
		return projectResource;
	}

	public void setProjectResource(IResource projectResource) {
		this.projectResource = projectResource;
	}
	
	/**
	 * @return the initial properties that are not handled by the controls of this page
	 */
	public Properties getAllProperties() {
		// Returns the page's own map rather than a copy, so a caller's changes affect later
		// refreshes.
		return initialProperties;
	}
	
	/**
	 * Message sink delegator.
	 */
	private class PageMessageSink implements MessageSink {

		/* (non-Javadoc)
		 * @see com.tordarel.gui.wizard.MessageSink#showMessage(java.lang.String)
		 */
		@Override
		public void showMessage(String message) {
			showMessage(message, WizardPage.INFORMATION);
		}

		/* (non-Javadoc)
		 * @see com.tordarel.gui.wizard.MessageSink#showMessage(java.lang.String, int)
		 */
		@Override
		public void showMessage(String message, int severity) {
			// Warnings and errors get their own message kinds. Any other severity, informational
			// included, is shown as a plain message.
			switch (severity) {
			case WizardPage.WARNING:
                DBConnectionPage.this.setMessage(message, WizardPage.WARNING);
                break;
            case WizardPage.ERROR:
                DBConnectionPage.this.setErrorMessage(message);
                break;
            default:
                DBConnectionPage.this.setMessage(message);
            }
		}

	}

	/**
	 * Driver selection listener. 
	 */
	private class DriverSelectionListener implements ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// The widget values are captured first, which also merges the newly selected driver's
			// properties, so the URL hints and password flag see the current state.
			readControlValues();
			computeUrlHints();
			
			encryptPasswordButton.setSelection(isPasswordEncrypted());
			// When the user picks a driver, the JDBC specific comes from the driver entry, then
			// from a keyword match on the driver class, then GENERIC, then the first item.
			if (!suppressDriverSelection) {
				
				JdbcSpecificDescription jdbcSpecific = driverPanel.getSelectedJdbcDescription();
				
				if (jdbcSpecific != null) {
					jdbcSpecificViewer.setSelection(new StructuredSelection(jdbcSpecific));
				} else {
					DriverTreeNode driverModelItem = null;
					Object firstElement = ((StructuredSelection) event.getSelection()).getFirstElement();
					if (firstElement != null) {
						driverModelItem = (DriverTreeNode) firstElement;
						// Tree nodes are mapped to their selectable item; only a `DriverItem`
						// carries a driver class name to match.
						driverModelItem = driverModelItem.findSelectable();
					}
					JdbcSpecificDescription spec = null;
					if (driverModelItem instanceof DriverItem) {
						String driverClass = ((DriverItem) driverModelItem).getDriverClassName();
						if (driverClass != null) {
							spec = JdbcSpecificMapper.findSpecificForDriverClass(driverClass);
						}
					}
					if (spec != null) {
						jdbcSpecificViewer.setSelection(new StructuredSelection(spec));
					} else if (defaultJdbcSpecific != null) {
						jdbcSpecificViewer.setSelection(new StructuredSelection(defaultJdbcSpecific));
					} else {
						jdbcSpecificViewer.getCombo().select(0);
					}
				}
			}
			// Driver selection is one of the completeness conditions, so the status is recomputed
			// last.
			updateButtonState();
		}
	}
	
	private static class JdbcSpecificMapper {
		
		/**
		 * Keyword-to-description map, built once when the class loads from the specifics' class
		 * names; names containing "initiate" are skipped.
		 */
		private static Map<String, JdbcSpecificDescription> specificsByVendor = new HashMap<String, JdbcSpecificDescription>();
		private static String db2Keyword = "db2";
		private static String derbyKeyword = "derby";
		private static String hiveKeyword = "hive";
		private static String informixKeyword = "informix";
		private static String microsoftKeyword = "microsoft";
		/**
		 * This key is the same string as `microsoftKeyword`, so both branches below write one map
		 * entry and the specific processed later replaces the earlier one.
		 */
		private static String mssql2008Keyword = "microsoft";
		private static String mysqlKeyword = "mysql";
		private static String oracleKeyword = "oracle";
		private static String postgresKeyword = "postgre";
		private static String sqliteKeyword = "sqlite";
		private static String sybaseKeyword = "sybase";
		
		static {
			for (JdbcSpecificDescription spec : JdbcSpecificFactory.getAllJdbcSpecificDescriptions()) {
				String sClass = spec.getClassName().toLowerCase();
				if (sClass.contains("initiate")) {
					continue;
				}
				if (sClass.contains("db2specific")) {
					specificsByVendor.put(db2Keyword, spec);
				} else if (sClass.contains("derbyspecific")) {
					specificsByVendor.put(derbyKeyword, spec);
				} else if (sClass.contains("hivespecific")) {
					specificsByVendor.put(hiveKeyword, spec);
				} else if (sClass.contains("informixspecific")) {
					specificsByVendor.put(informixKeyword, spec);
				} else if (sClass.contains("mssqlspecific2005")) {
					specificsByVendor.put(microsoftKeyword, spec);
				} else if (sClass.contains("mssqlspecific") && spec.getName().contains("2008")) {
					specificsByVendor.put(mssql2008Keyword, spec);
				} else if (sClass.contains("mysqlspecific")) {
					specificsByVendor.put(mysqlKeyword, spec);
				} else if (sClass.contains("oraclespecific")) {
					specificsByVendor.put(oracleKeyword, spec);
				} else if (sClass.contains("postgrespecific")) {
					specificsByVendor.put(postgresKeyword, spec);
				} else if (sClass.contains("sqlitespecific")) {
					specificsByVendor.put(sqliteKeyword, spec);
				} else if (sClass.contains("sybasespecific")) {
					specificsByVendor.put(sybaseKeyword, spec);
				}
			}
		}
		
		/**
		 * Lowercases the driver class name and returns the first entry whose keyword it contains.
		 * `HashMap` order is unspecified, so when a name contains two keywords the winner is not
		 * fixed. No match returns null.
		 */
		public static JdbcSpecificDescription findSpecificForDriverClass(String statement) {
			statement = statement.toLowerCase();
			for (Map.Entry<String, JdbcSpecificDescription> entry : specificsByVendor.entrySet()) {
				if (statement.contains(entry.getKey())) {
					return entry.getValue();
				}
			}
			return null;
		}
	}

	/**
	 * Connection validator.
	 */
	private class ConnectionTester implements IRunnableWithProgress {

		private Properties connectionProperties = new Properties();
		private String errorMessage;

		/**
		 * @param properties the connection properties to set
		 */
		public void setConnectionProperties(Properties properties) {
			// `jdbc.`-prefixed keys lose the prefix and are kept even when empty; other keys are
			// kept only when non-empty, and non-String keys are skipped. For example,
			// {jdbc.ssl=true, user=, dbURL=u} gives {ssl=true, dbURL=u}.
			connectionProperties.clear();
			for (Map.Entry<Object, Object> entry: properties.entrySet()) {
				if (entry.getKey() instanceof String) {
					String key = (String) entry.getKey();
					String value = (String) entry.getValue();
					if (key.startsWith("jdbc.")) {
						String newKey = key.substring("jdbc.".length());
						connectionProperties.setProperty(newKey, value);
					} else if (!StringUtils.isEmpty(value)) {
						connectionProperties.setProperty(key, value);
					}
				}
			}
			connectionProperties = DBConnection.prepareDriverLibraryURLs(connectionProperties, graph);
		}

		/**
		 * @return the errorMessage
		 */
		public String getErrorMessage() {
			return errorMessage;
		}

		/**
		 * Reports 30 of 100 units, then connects on a separate thread and polls it. On cancel it
		 * interrupts the worker and throws `InterruptedException`, which the progress dialog
		 * passes on to `testConnection`.
		 */
		public void run(final IProgressMonitor progressMonitor) throws InvocationTargetException, InterruptedException {
			String msg = DBConnectionMessages.DBConnectionPage_testingConnection;
			progressMonitor.beginTask(msg, 100);
			// Cleared on each run so a message from an earlier test cannot be reported again.
			errorMessage = null;
			try {
				progressMonitor.worked(30);
				Thread connector = new Thread() {
					@Override
					public void run() {
						org.aldetec.database.sql.DBConnection connection = null;
						// A fresh id per test names the JDBC connection, so the `finally` block
						// releases exactly the one this test opened.
						String connectionId = UUID.randomUUID().toString();
						try {
							IResource resource = getGraph() != null ? getGraph().getContainer() : getProjectResource();

							// obtain current project runtime or get default runtime
							CloverRuntime runtime = null;
							if (resource == null) {
								runtime = CloverRuntimeRepository.INSTANCE.getDefaultRuntime();
							} else {
								runtime = CloverRuntimeRepository.INSTANCE.getRuntime(resource.getProject());
							}

							connection = runtime.getDBConnection(resource, "_engine_connection_", connectionProperties);
							connection.init();
							java.sql.Connection connect = connection.getConnection(connectionId);
							if (connect != null) {
								connect.close();
							} else {
								// Getting no connection without an exception still counts as a
								// failed test.
								errorMessage = DBConnectionMessages.DBConnectionPage_connectionInvalidResultMessage;
							}
						} catch (Exception e) {
							errorMessage = e.getMessage();
						} finally {
							if (connection != null) {
								connection.closeConnection(connectionId);
							}
						}
					}
				};
				connector.start();
				// Polls once per second, so a finished connection attempt or a cancel request is
				// noticed up to a second late.
				while (connector.isAlive()) {
					if (progressMonitor.isCanceled()) {
						connector.interrupt();
						throw new InterruptedException(DBConnectionMessages.DBConnectionPage_connectionCanceled);
					}
					Thread.sleep(1000);
				}
			} finally {
				progressMonitor.done();
			}
		}

	}

}
