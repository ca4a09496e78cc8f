/*
 * Builds the wizard page that defines a JMS connection and tests it. Each form widget writes its
 * edits straight into one shared Properties object, so that object always holds what the user has
 * typed. The library JARs listed on the page are scanned for InitialContextFactory
 * implementations, which fill the initial context suggestions; the chosen class then picks the
 * connection factory name suggestions. The validate button copies the properties into a
 * ConnectionTester, which checks the required fields and library paths and then opens a real
 * connection on a worker thread under a cancelable progress dialog. setEditDialog, setWizard and
 * setContextURL should be called before createControl, because the first JAR scan already resolves
 * paths through them.
 */
package com.tordarel.gui.jms;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.dialog.url.URLDialog;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.ProjectUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.spi.InitialContextFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.aldetec.connection.jms.JmsConnection;
import org.aldetec.util.file.FileUtils;

@SuppressWarnings("restriction")
public class JmsConnectionPage  extends WizardPage {
	
	private Text nameText;
	
	private Combo initCtxFactoryCombo;
	private Text usernameText;
	private Text passwordText;
	private Button passwordEncryptedButton;
	private Combo providerUrlCombo;
	private Combo connFactoryCombo;
	private Button validateButton;
	private Text destinationText;
	private ToolBarManager toolBarManager;
	private List librariesList;
	/**
	 * Live connection settings, shared by reference with whoever passed them to the constructor;
	 * every widget listener writes into it, and the tester and library methods read from it.
	 */
	private final Properties connectionProperties;

	/**
	 * Set when the page runs inside the edit dialog; it then supplies the graph for path
	 * resolution, the shell and a second place for status messages.
	 */
	protected JmsConnectionEditDialog editDialog;
	/**
	 * Set when the page runs inside the wizard; it supplies the shell for dialogs when no edit
	 * dialog is present, and also wins over the edit dialog's shell in addLibraries.
	 */
	protected JmsWizard wizard;


	private static final TextResource TITLE = GraphEditor.getResources().createText("JmsConnectionPage.Title", "JMS connection");
	private static final TextResource DESCRIPTION = GraphEditor.getResources().createText("JmsConnectionPage.Description", "Define JMS connection");
	@SuppressWarnings("restriction")
	private static final TextResource ICON = GraphEditor.getResources().createText("JmsConnectionPage.Icon", "icons/editor64.png");

	private static final TextResource NAME_LABEL = GraphEditor.getResources().createText("JmsConntectionPage.NameLabel", "Name");
	private static final TextResource LIBRARIES_LABEL = GraphEditor.getResources().createText("JmsConntectionPage.LibrariesLabel", "Libraries");
	private static final TextResource USER_LABEL = GraphEditor.getResources().createText("JmsConntectionPage.UserLabel", "User");
	private static final TextResource PASSWORD_LABEL = GraphEditor.getResources().createText("JmsConntectionPage.PasswordLabel", "Password");
	private static final TextResource ENCRYPT_PASSWORD_LABEL = GraphEditor.getResources().createText("JmsConntectionPage.EncryptPasswordLabel", "Encrypt password");
	private static final TextResource URL_LABEL = GraphEditor.getResources().createText("JmsConntectionPage.URLLabel", "URL");
	private static final TextResource DESTINATION_LABEL = GraphEditor.getResources().createText("JmsConntectionPage.DestinationJndi", "Destination JNDI");
	private static final TextResource CONN_FACTORY_LABEL = GraphEditor.getResources().createText("JmsConntectionPage.ConnFactoryJndiLabel", "Connection factory JNDI name");
	private static final TextResource INIT_CTX_LABEL = GraphEditor.getResources().createText("JmsConntectionPage.InitCtxClassLabel", "Initial ctx factory class");
	private static final TextResource VALIDATE_BUTTON = GraphEditor.getResources().createText("JmsConntectionPage.ValidateButton", "Validate connection");

	private static final TextResource PROGRESS_MESSAGE = GraphEditor.getResources().createText("JmsConnectionPage.ProgressMessage", "Testing connection...");
	private static final TextResource INVALID_URL = GraphEditor.getResources().createText("JmsConnectionPage.InvalidURL", "Invalid provider URL");
	private static final TextResource INVALID_INIT_CTX = GraphEditor.getResources().createText("JmsConnectionPage.InvalidInitCtx", "Invalid initial context class name");
	private static final TextResource INVALID_CONN_FACTORY = GraphEditor.getResources().createText("JmsConnectionPage.InvalidConnFactory", "Invalid connection factory");
	private static final TextResource INVALID_DESTINATION = GraphEditor.getResources().createText("JmsConnectionPage.InvalidDestination", "Invalid destination");
	private static final TextResource INVALID_LIBRARY_URL = GraphEditor.getResources().createText("JmsConnectionPage.InvalidLibraryUrl", "Invalid library URL");
	private static final TextResource INVALID_CONNECTION = GraphEditor.getResources().createText("JmsConnectionPage.InvalidConnection", "Invalid connection");
	private static final TextResource CONNECTION_CANCELLED = GraphEditor.getResources().createText("JmsConnectionPage.ConnectionCancelled", "Connection cancelled");
	private static final TextResource CONNECTION_VALID = GraphEditor.getResources().createText("JmsConnectionPage.ValidConnection", "Connection is valid");

	
	/**
	 * Key of the fallback suggestion list, used by updateConnFactories for any class name that has
	 * no entry of its own, including an empty combo.
	 */
	public final static String DEFAULT_KEY = "default";
	public static final String ACTIVEMQ_INITCTX_CLASS = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
	public static final String EXOLAB_INITCTX_CLASS = "org.exolab.jms.jndi.InitialContextFactory";
	public static final String GLASSFISH_INITCTX_CLASS = "com.sun.enterprise.naming.SerialInitContextFactory";
	public static final String SAP_INITCTX_CLASS = "com.sap.engine.services.jndi.InitialContextFactoryImpl";
	public static final String WEBLOGIC_INITCTX_CLASS = "weblogic.jndi.WLInitialContextFactory";

	private static final String[] DEFAULT_CONN_FACTORY_NAMES = new String[] {"ConnectionFactory", "QueueConnectionFactory", "TopicConnectionFactory"};
	private static final String[] EXOLAB_CONN_FACTORY_NAMES = new String[] {"ConnectionFactory", "JmsQueueConnectionFactory"};
	private static final String[] GLASSFISH_CONN_FACTORY_NAMES = new String[] {"ConnectionFactory", "QueueConnectionFactory", "TopicConnectionFactory"};
	private static final String[] SAP_CONN_FACTORY_NAMES = new String[] {"jmsfactory/default/QueueConnectionFactory", "jmsfactory/default/TopicConnectionFactory"};
	private static final String[] WEBLOGIC_CONN_FACTORY_NAMES = new String[] {"weblogic.jms.ConnectionFactory"};

	// suggested connection factory names per initial context factory class
	private static Map<String, String[]> initCtxConnFactories = new HashMap<String, String[]>();
	static {
		// The fallback list is registered under its own key so that a failed lookup by class name
		// can fall back to it.
		initCtxConnFactories.put(DEFAULT_KEY, DEFAULT_CONN_FACTORY_NAMES);
		initCtxConnFactories.put(ACTIVEMQ_INITCTX_CLASS, DEFAULT_CONN_FACTORY_NAMES);
		initCtxConnFactories.put(EXOLAB_INITCTX_CLASS, EXOLAB_CONN_FACTORY_NAMES);
		initCtxConnFactories.put(GLASSFISH_INITCTX_CLASS, GLASSFISH_CONN_FACTORY_NAMES);
		initCtxConnFactories.put(SAP_INITCTX_CLASS, SAP_CONN_FACTORY_NAMES);
		initCtxConnFactories.put(WEBLOGIC_INITCTX_CLASS, WEBLOGIC_CONN_FACTORY_NAMES);
	};

	private static final String[] providerUrlSuggestions;
	static {
		// Only suggestions: the combo stays editable, so any URL the user types is stored as it
		// stands.
		providerUrlSuggestions = new String[]{"vm://hostname:61616", "tcp://hostname:3035", "rmi://hostname:1099", "iiop://hostname:1050", "ormi://hostname", "t3://hostname:7001"};
	}
	
	/**
	 * Caches the class names found per library path string, so rescanning the same JAR after each
	 * add or remove skips the zip walk and class loading; entries are never removed.
	 */
	private Map<String, java.util.List<String>> initCtxClassNamesByJar = new HashMap<String, java.util.List<String>>();

	
	/**
	 * Base URL against which relative library paths are resolved, both when scanning JARs and when
	 * testing; it is also handed to the engine connection.
	 */
	private URL contextURL;

	private boolean newConnection;
	
	/**
	 * Keeps the given Properties object itself rather than a copy, so edits on the page are
	 * visible to the caller at once.
	 */
	public JmsConnectionPage(Properties configProperties) {
		super("JMS conn", TITLE.toString(), IconRegistry.getDescriptor(ICON.toString()));
		setDescription(DESCRIPTION.toString());
		connectionProperties = configProperties;
	}

	@Override
	public void createControl(Composite parent) {
		// Lays out label/control pairs in a two-column grid; listeners are attached before
		// populateFields runs, so filling the fields also passes through them.
		initializeDialogUnits(parent);
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gl.marginHeight = 10;
		gl.marginWidth = 10;
		container.setLayout(gl);

		GridData gd2Columns = new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING);
		gd2Columns.horizontalSpan = 2;
		gd2Columns.verticalAlignment = SWT.FILL | SWT.BEGINNING;
		Label label = null;

		label = new Label(container,SWT.None);
		label.setText(NAME_LABEL.toString());
		nameText = new Text(container, SWT.BORDER | SWT.SINGLE);
		nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING));
		// Each text or combo listener follows the same rule: copy the widget's whole text into one
		// property on every keystroke.
		nameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				connectionProperties.setProperty(JmsConnectionModel.NAME_PROPERTY, nameText.getText());
			}
		});

		label = new Label(container,SWT.None);
		label.setText(LIBRARIES_LABEL.toString());
		Composite librariesComposite = new Composite(container, SWT.None);
		librariesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout librariesGridLayout = new GridLayout(3, false);
		librariesGridLayout.marginHeight = 0;
		librariesGridLayout.marginWidth = 0;
		librariesComposite.setLayout(librariesGridLayout);
		librariesList = new List(librariesComposite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING);
		gd.heightHint = 80;
		librariesList.setLayoutData(gd);
		
		ToolBar toolBar2 =  createLibrariesToolBar(librariesComposite);
		toolBar2.setLayoutData(new GridData(GridData.FILL_VERTICAL | SWT.BEGINNING));

		label = new Label(container,SWT.None);
		label.setText(INIT_CTX_LABEL.toString());
		initCtxFactoryCombo = new Combo(container, SWT.BORDER | SWT.SINGLE);
		initCtxFactoryCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING));
		// The combo is filled before its modify listener exists, so this first fill writes nothing
		// into the properties.
		populateInitCtxCombo();

		initCtxFactoryCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The previous value is read before it is overwritten so that a real change can be
				// detected.
				String before = connectionProperties.getProperty(JmsConnectionModel.INITCTX_FACTORY_PROPERTY);
				connectionProperties.setProperty(JmsConnectionModel.INITCTX_FACTORY_PROPERTY, initCtxFactoryCombo.getText());
				// The factory suggestions are rebuilt only when an earlier value existed and
				// differs; for example, a change from an empty string to a typed class name
				// refreshes them, while the first write from a missing property does not.
				if (before != null && !before.equals(initCtxFactoryCombo.getText())) {
					updateConnFactories();
				}
			}
		});
		
		label = new Label(container,SWT.None);
		label.setText(URL_LABEL.toString());
		providerUrlCombo = new Combo(container, SWT.BORDER | SWT.SINGLE);
		providerUrlCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING));
		for (String s : providerUrlSuggestions) {
			providerUrlCombo.add(s);
		}
		providerUrlCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				connectionProperties.setProperty(JmsConnectionModel.PROVIDER_URL_PROPERTY, providerUrlCombo.getText());
			}
		});
		
		label = new Label(container,SWT.None);
		label.setText(CONN_FACTORY_LABEL.toString());
		connFactoryCombo = new Combo(container, SWT.BORDER | SWT.SINGLE);
		connFactoryCombo.setLayoutData(new GridData( GridData.FILL_HORIZONTAL | SWT.BEGINNING));
		// At this point the initial context combo is still empty, and an empty name has no entry
		// of its own, so the fallback list is offered first.
		updateConnFactories();
		connFactoryCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				connectionProperties.setProperty(JmsConnectionModel.CONN_FACTORY_PROPERTY, connFactoryCombo.getText());
			}
		});

		
		label = new Label(container,SWT.None);
		label.setText(DESTINATION_LABEL.toString());
		destinationText = new Text(container, SWT.BORDER | SWT.SINGLE);
		destinationText.setLayoutData(new GridData( GridData.FILL_HORIZONTAL | SWT.BEGINNING));
		destinationText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				connectionProperties.setProperty(JmsConnectionModel.DESTINATION_PROPERTY, destinationText.getText());
			}
		});
		
		label = new Label(container,SWT.None);
		label.setText(USER_LABEL.toString());
		usernameText = new Text(container, SWT.BORDER | SWT.SINGLE);
		usernameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING));
		usernameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				connectionProperties.setProperty(JmsConnectionModel.USERNAME_PROPERTY, usernameText.getText());
			}
		});

		label = new Label(container,SWT.None);
		label.setText(PASSWORD_LABEL.toString());
		Composite passwordComposite = new Composite(container, SWT.None);
		passwordComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		passwordComposite.setLayout(gridLayout);
		passwordText = new Text(passwordComposite, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING));
		passwordText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				connectionProperties.setProperty(JmsConnectionModel.PASSWORD_PROPERTY, passwordText.getText());
			}
		});
		
		passwordEncryptedButton = new Button(passwordComposite, SWT.CHECK);
		passwordEncryptedButton.setText(ENCRYPT_PASSWORD_LABEL.toString());
		passwordEncryptedButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Stored as the string "true" or "false", which is how populateFields and
				// createControl read it back.
				connectionProperties.setProperty(JmsConnectionModel.PASSWORD_ENCRYPTED_PROPERTY, "" + passwordEncryptedButton.getSelection());
			}
		});

		
		validateButton = new Button(container, SWT.PUSH);
		validateButton.setText(VALIDATE_BUTTON.toString());
		validateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				testConnection();
			}
		});
		validateButton.setLayoutData(new GridData(SWT.BEGINNING));
		// Stays disabled until populateFields has copied the stored values into the widgets.
		validateButton.setEnabled(false);

		setControl(container);
		nameText.setFocus();
		
		// Setting the widget texts fires their modify listeners, so each property is written back;
		// a property that was missing ends up stored as an empty string.
		populateFields();
		// Reads the flag with a default of "false", so a missing property leaves the box
		// unchecked.
		passwordEncryptedButton.setSelection(Boolean.parseBoolean(connectionProperties.getProperty(JmsConnectionModel.PASSWORD_ENCRYPTED_PROPERTY, "false")));
	}

	/**
	 * Builds the vertical add/remove toolbar beside the libraries list; both actions change the
	 * library property and then rebuild the initial context suggestions.
	 */
	private ToolBar createLibrariesToolBar(Composite parent) {
		ToolBar toolBar = new ToolBar (parent, SWT.VERTICAL | SWT.FLAT );
        toolBarManager = new ToolBarManager(toolBar);
		
        Action addAction = new Action() {
			@Override
			public void run() {
				addLibraries();
			};
		};
        addAction.setImageDescriptor(IconRegistry.getDescriptor("icons/addField.gif"));
        addAction.setAccelerator('a');
        addAction.setToolTipText("Add JAR file to classpath");
        toolBarManager.add(addAction);
        
        Action removeAction = new Action() {
			@Override
			public void run() {
				try {
					removeLibraries();
				} catch (MalformedURLException e) {
					// ignore
				}
			};
		};
        removeAction.setImageDescriptor(IconRegistry.getDescriptor("icons/removeField.gif"));
        removeAction.setAccelerator('r');
        removeAction.setToolTipText("Remove JAR file from classpath");
        toolBarManager.add(removeAction);
        
		toolBarManager.update(true);

		return toolBar;
	}

	
	/**
	 * Picks the suggestion list for the class name currently typed, for example the list with the
	 * single WebLogic factory name for its context class, and otherwise the fallback list.
	 */
	private void updateConnFactories() {
		String initCtxlassName = initCtxFactoryCombo.getText();
		String[] factories = initCtxConnFactories.get(initCtxlassName);
		if (factories == null) {
			factories = initCtxConnFactories.get(DEFAULT_KEY);
		}
		
		// removeAll also clears the combo's text, so the typed value is saved first and put back
		// before the new items are added.
		String t = connFactoryCombo.getText();
		connFactoryCombo.removeAll();
		connFactoryCombo.setText(t);
		for (String s : factories) {
			connFactoryCombo.add(s);
		}
	}

	
	/**
	 * Rescans every listed library and lists each InitialContextFactory class found; the text the
	 * user typed survives the rebuild in the same way as in updateConnFactories.
	 */
	private void populateInitCtxCombo() {
		String text = initCtxFactoryCombo.getText();
		initCtxFactoryCombo.removeAll();
		initCtxFactoryCombo.setText(text);
		
		String jarPaths = connectionProperties.getProperty(JmsConnectionModel.LIBRARIES_PROPERTY);
		for (String className : findInitCtxClassNames(jarPaths)) {
			initCtxFactoryCombo.add(className);
		}
	}

	
	/**
	 * Runs ConnectionTester under a progress dialog and shows its outcome as the page message,
	 * either an error or the valid-connection notice.
	 */
	private void testConnection() {
		ConnectionTester validateOperation = new ConnectionTester();
		try {
			boolean testLocally = false;
			ETLGraph graph = null;
			if (editDialog != null) {
				graph = editDialog.getGraph();
				// For a remote project the user must agree to test locally; declining ends the
				// method with no test and no message.
				if (!ProjectUtils.isLocal(graph.getContainer())) {
					testLocally = MessageDialog.openQuestion(getShell(), "Remote project", "This project is remote. Would you like to test connection locally?");
					if (!testLocally) {
						return;
					}
				}
			}
			validateOperation.setGraph(graph);

			validateOperation.setConnectionProperties(connectionProperties);
			// Fork and cancelable are both true, so the test runs off the UI thread while the
			// dialog stays modal, and this call returns only when the tester's run method
			// finishes.
			new ProgressMonitorDialog(getShell()).run(true, true, validateOperation);
			
			if (validateOperation.getErrorMessage() != null) {
				showStatus(false, validateOperation.getErrorMessage(), IMessageProvider.ERROR);
			} else {
				showStatus(true, CONNECTION_VALID.toString(), IMessageProvider.INFORMATION);
			}

		} catch (InvocationTargetException e) {
			// A missing class definition gets a hint about the class name instead of the raw
			// cause.
			if (e.getTargetException() instanceof NoClassDefFoundError) {
				showStatus(false, INVALID_CONNECTION.toString() + ": Could not create instance. Check class name.", IMessageProvider.ERROR);
			} else {
				showStatus(false, INVALID_CONNECTION.toString() + ": " + (e.getMessage() == null ? "" : e.getMessage() + " ") + e.getCause(), IMessageProvider.ERROR);
			}
		} catch (InterruptedException e) {
			// Cancellation reaches here with the connection-cancelled text as its message, thrown
			// by the tester's polling loop.
			showStatus(false, e.getMessage(), IMessageProvider.ERROR);
		} catch (Exception e) {
			e.printStackTrace();
			showStatus(false, INVALID_CONNECTION.toString() + ": " + e.getMessage(), IMessageProvider.ERROR);
		}
	}
		
	
	/**
	 * Checks the connection properties and tries to open the connection on a background thread.
	 */
	private class ConnectionTester implements IRunnableWithProgress {
		
		/**
		 * Replaced by a copy in setConnectionProperties; the field checks in run read only this
		 * copy.
		 */
		private Properties connectionProperties = new Properties();
		/**
		 * Cleared at the start of each run and then set by the field checks, the library checks or
		 * the connector thread; null after run means the test passed.
		 */
		private String errorMessage;
		private ETLGraph graph;

		public String getErrorMessage() {
			return errorMessage;
		}
		
		public void setGraph(ETLGraph graph) {
			this.graph = graph;
		}
		
		public void setConnectionProperties(Properties connectionProperties) {
			// Taking a copy keeps later edits on the page from changing the values being checked
			// while the test runs.
			this.connectionProperties = (Properties) connectionProperties.clone();
		}
		

		/**
		 * Progress units are added in steps of 10, 20, 30 and 40, which together fill the 100
		 * units of the task.
		 */
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			monitor.beginTask(PROGRESS_MESSAGE.toString(), 100);
			monitor.worked(10);
			errorMessage = null;
			
			try {
				String prop = null;
				prop = connectionProperties.getProperty(JmsConnectionModel.INITCTX_FACTORY_PROPERTY);
				// The fields are checked in a fixed order and the first empty one decides the
				// message; for example, with both the URL and the destination empty, only the
				// invalid URL message is reported.
				if (prop == null || "".equals(prop)) {
					errorMessage = INVALID_INIT_CTX.toString();
					monitor.done();
					return;
				}
				
				prop = connectionProperties.getProperty(JmsConnectionModel.PROVIDER_URL_PROPERTY);
				if (prop == null || "".equals(prop)) {
					errorMessage = INVALID_URL.toString();
					monitor.done();
					return;
				}
				
				prop = connectionProperties.getProperty(JmsConnectionModel.CONN_FACTORY_PROPERTY);
				if (prop == null || "".equals(prop)) {
					errorMessage = INVALID_CONN_FACTORY.toString();
					monitor.done();
					return;
				}
				
				prop = connectionProperties.getProperty(JmsConnectionModel.DESTINATION_PROPERTY);
				if (prop == null || "".equals(prop)) {
					errorMessage = INVALID_DESTINATION.toString();
					monitor.done();
					return;
				}
				// Copied into a final local so the confirmation dialog inside the connector thread
				// can show it.
				final String destination = prop;
				monitor.worked(20);
				
				
				prop = connectionProperties.getProperty(JmsConnectionModel.LIBRARIES_PROPERTY);
				// Each listed library must be reachable before a connection is tried; an empty or
				// blank library property skips this check.
				if (prop != null && prop.trim().length() > 0) {
					String[] urlsStrings = splitLibraryPaths(prop);
					for (int i = 0; i < urlsStrings.length; i++) {
						String resolvedUrl = resolveUrl(urlsStrings[i]);
						InputStream is = null;
						try {
							// First treats the resolved path as a URL relative to the context URL
							// and opens it to prove it can be read.
							URL ff = FileUtils.getFileURL(contextURL, resolvedUrl);
							is = ff.openStream();
	
						} catch (MalformedURLException e) {
							try {
								// A path that is not a valid URL is tried again as a file: URL,
								// and then only the file's existence is checked.
								File f = new File(FileUtils.getFileURL(contextURL, "file:" + resolvedUrl).getFile());
								if (!f.exists()) {
									errorMessage = INVALID_LIBRARY_URL.toString() + " file \"" + f + "\" doesn't exist; context:" + contextURL;
									monitor.done();
									return;
								}
							} catch (Exception ee) {
								errorMessage = INVALID_LIBRARY_URL.toString() + " " + urlsStrings[i] + " resolved as " + resolvedUrl + " context:" + contextURL + " " + e.getMessage();
								monitor.done();
								return;
							}
						} catch (Exception e) {
							errorMessage = INVALID_LIBRARY_URL.toString() + " " + urlsStrings[i] + " resolved as " + resolvedUrl + " context:" + contextURL;
							monitor.done();
							return;
						} finally {
							if (is != null) {
								// Closing can throw IOException, which the outer catch wraps in
								// InvocationTargetException.
								is.close();
							}
						}
					}			
				}
				monitor.worked(30);
			
				JmsConnectionModel connModel = null;
				Properties props = new Properties();
				// The connection model is built from the page's live properties rather than the
				// tester's copy.
				props.putAll(JmsConnectionPage.this.connectionProperties);
				// The copy handed to the model always marks the password as not encrypted, while
				// the page's own properties keep the user's choice.
				props.setProperty(JmsConnectionModel.PASSWORD_ENCRYPTED_PROPERTY, "false");
				connModel = JmsConnectionModel.getConnection(null, props, (JmsConnectionModel) null);
				connModel.setGraph(graph);
				connModel.setFallbackGraph(graph);
				
				final JmsConnection jmsConn = connModel.createEngineConnection(null);
				// Gives the engine connection the same base URL that was used above to check the
				// libraries.
				jmsConn.setContextURL(contextURL);

				monitor.worked(40);

				// The connection work runs on its own thread so that the progress thread stays
				// free to notice a cancel and interrupt it.
				final Thread connector = new Thread() {
					@Override
					public void run() {
						try {
							try {
								jmsConn.init();
								jmsConn.initConnection();
								jmsConn.initSession();
								MessageProducer producer = jmsConn.createProducer();
								MessageConsumer consumer = jmsConn.createConsumer(null);
								Session session = jmsConn.getSession();
								TextMessage msg = session.createTextMessage();
								// Dialogs need a parent shell: the edit dialog's shell if there is
								// one, otherwise the wizard's.
								final Shell shell = editDialog != null ? editDialog.getShell() : wizard.getShell();
								// A list serves as a holder, because the UI runnable cannot assign
								// a local variable of this thread.
								final java.util.List<Boolean> result = new ArrayList<Boolean>();
								// syncExec blocks this worker thread until the user has answered
								// the question on the UI thread.
								Display.getDefault().syncExec(new Runnable() {
									
									@Override
									public void run() {
										boolean sendMessage = MessageDialog.openQuestion(shell, "Warning", "Send testing message to specified destination \"" + destination + "\"?\n\n");
										result.add(sendMessage);
									}
								});
								// The message is sent and received only after the user confirms;
								// otherwise the open session alone counts as a passed test.
								if (result.size() > 0 && result.get(0).booleanValue()) {
									producer.send(msg);
									// The JMS receive call without a timeout blocks until a
									// message arrives, which keeps the thread alive and the
									// progress dialog open.
									consumer.receive();
								}
								consumer.close();
								producer.close();
								session.close();
								
							} finally {
								// Frees the engine connection whether the steps above succeeded or
								// failed.
								jmsConn.free();
							}
						} catch (NoClassDefFoundError e) {
							// Such an error usually means a class from the libraries could not be
							// found, so the message asks the user to extend the classpath.
							errorMessage = "No class definition found for:" + e.getMessage() + " (add to classpath)";
						} catch (Throwable e) {
							e.printStackTrace();
							// An earlier message is kept, and a throwable without a message falls
							// back to the generic invalid-connection text.
							if (errorMessage == null) {
								errorMessage = e.getMessage() == null ? INVALID_CONNECTION.toString() : e.getMessage();
							}
						}
					}
				};
				connector.start();
				
				// Polls once a second until the connector thread ends; any error it stored is left
				// in errorMessage for testConnection to show.
				while (!(!connector.isAlive())) {
					if (monitor.isCanceled()) {
						// The worker is interrupted and the wait ends at once, without waiting for
						// the thread to finish.
						connector.interrupt();
						throw new InterruptedException(CONNECTION_CANCELLED.toString());
					}
					Thread.sleep(1000);
				}

			} catch(InterruptedException e) {
				// Passed on unchanged so that testConnection handles it as a cancellation rather
				// than as a failure.
				throw e;
			} catch (Exception e) {
				// Any other failure reaches testConnection wrapped, where its message and cause
				// are shown.
				throw new InvocationTargetException(e);
			} finally {
				monitor.done();
			}
		}
	}

	
	/**
	 * True when the page adds a connection, false when it edits one.
	 */
	public void setNewConnection(boolean newConnection) {
		this.newConnection = newConnection;
	}

	/**
	 * Must be set before createControl, since the first library scan resolves paths through the
	 * dialog's graph.
	 */
	public void setEditDialog(JmsConnectionEditDialog editJmsConnectionDialog) {
		editDialog = editJmsConnectionDialog;
	}
	
	/**
	 * Copies the stored properties into the widgets, using empty strings for missing keys, then
	 * enables validation and lists the libraries.
	 */
	private void populateFields() {
		nameText.setText(connectionProperties.getProperty(JmsConnectionModel.NAME_PROPERTY, ""));
		initCtxFactoryCombo.setText(connectionProperties.getProperty(JmsConnectionModel.INITCTX_FACTORY_PROPERTY, ""));
		providerUrlCombo.setText(connectionProperties.getProperty(JmsConnectionModel.PROVIDER_URL_PROPERTY, ""));
		connFactoryCombo.setText(connectionProperties.getProperty(JmsConnectionModel.CONN_FACTORY_PROPERTY, ""));
		destinationText.setText(connectionProperties.getProperty(JmsConnectionModel.DESTINATION_PROPERTY, ""));
		usernameText.setText(connectionProperties.getProperty(JmsConnectionModel.USERNAME_PROPERTY, ""));
		passwordText.setText(connectionProperties.getProperty(JmsConnectionModel.PASSWORD_PROPERTY, ""));
		passwordEncryptedButton.setSelection("true".equals(connectionProperties.getProperty(JmsConnectionModel.PASSWORD_ENCRYPTED_PROPERTY)));

		validateButton.setEnabled(true);

		refreshLibrariesList();
	}
	
	/**
	 * Shows the message on this page and, when there is an edit dialog, in that dialog as well.
	 */
	private void showStatus(boolean isValid, String errorMessage, int messageType) {
		setMessage(errorMessage, messageType);
		if (editDialog != null) {
			editDialog.setMessage(errorMessage, messageType);
		}
	}
	
	/**
	 * Opens the URL dialog preloaded with the current library string, merges the paths it returns
	 * and rescans for initial context classes; cancelling the dialog changes nothing.
	 */
	protected void addLibraries() {
		String value = connectionProperties.getProperty(JmsConnectionModel.LIBRARIES_PROPERTY);
		Shell sh = null;
		if (editDialog != null) {
			sh = editDialog.getShell();
		}
		// When both a dialog and a wizard are set, the wizard's shell is the one used.
		if (wizard != null) {
			sh = wizard.getShell();
		}
		
		URLDialog dialog = new URLDialog(sh);
		ETLGraph graph = null;
		if (editDialog != null) {
			graph = editDialog.getGraph();
		}
		dialog.setConfiguration(new URLDialogConfiguration(graph));
		dialog.setInputData(value);
		if (dialog.open() == IDialogConstants.OK_ID) {
			String urlsString = dialog.getResult();
			String[] jarPaths = splitLibraryPaths(urlsString);
			addLibraryPaths(jarPaths);
			// Rescans so that classes from the newly added JARs appear in the initial context
			// combo.
			populateInitCtxCombo();
		}
	}

	
	/**
	 * Removes the paths selected in the list from the stored library string, keeping the remaining
	 * ones in their original order.
	 */
	protected void removeLibraries() throws MalformedURLException {
		String[] jarPaths = librariesList.getSelection();
		if (jarPaths.length > 0) {
			String[] storedUrls = JmsConnection.getLibraries(connectionProperties.getProperty(JmsConnectionModel.LIBRARIES_PROPERTY));
			// A LinkedHashSet keeps the stored order while letting each selected path be removed
			// by its value.
			Set<String> newUrlsList = new LinkedHashSet<String>();
			newUrlsList.addAll(Arrays.asList(storedUrls));
			
			for (int i = 0; i < jarPaths.length; i++) {
				newUrlsList.remove(jarPaths[i]);
			}
			
			String[] newUrls = newUrlsList.toArray(new String[newUrlsList.size()]);
			String libsString = JmsConnection.getLibrariesString(newUrls);
			connectionProperties.setProperty(JmsConnectionModel.LIBRARIES_PROPERTY, libsString);
			refreshLibrariesList();
		}

		// The rescan runs even when nothing was selected, which also refreshes the suggestions.
		populateInitCtxCombo();
	}

	
	/**
	 * Resolves each library path and collects the initial context classes of every JAR; a JAR that
	 * cannot be read sets the page error message and is skipped, so the other JARs still count.
	 */
	private java.util.List<String> findInitCtxClassNames(String jarPaths) {
		String[] urlsStrings = splitLibraryPaths(jarPaths);
		java.util.List<String> result = new ArrayList<String>();
		for (int i = 0; i < urlsStrings.length; i++) {
			String resolved = null;
			resolved = resolveUrl(urlsStrings[i]);
			
			try {
				java.util.List<String> initialContextClassNamesInJars = scanJarForInitCtxClasses(resolved);
				result.addAll(initialContextClassNamesInJars);
			} catch (IOException e) {
				setErrorMessage("Can't open file: " + resolved);
			} catch (Error err) {
				setErrorMessage("Can't open file: " + resolved + " " + err.getMessage());
				err.printStackTrace();
			}
		}
		return result;
	}


	/**
	 * Resolves references in a library path through the graph's resolver when the edit dialog has
	 * a graph; otherwise the path is returned unchanged.
	 */
	private String resolveUrl(String urlString) {
		String resolved;
		if (editDialog != null && editDialog.getGraph() != null) {
			resolved = editDialog.getGraph().getRefResolver().resolveRef(urlString);
		} else {
			resolved = urlString;
		}
		return resolved;
	}

	
	/**
	 * Library paths are stored as one string joined by semicolons, for example "a.jar;lib/b.jar"
	 * gives two entries; null gives an empty array.
	 */
	private String[] splitLibraryPaths(String jarPaths) {
		if (jarPaths == null) {
			return new String[0];
		}
		
		return jarPaths.split(";");
	}

	/**
	 * Lists every .class entry in the JAR, loads each one and keeps those that implement
	 * InitialContextFactory; the result is cached per path string.
	 */
	private java.util.List<String> scanJarForInitCtxClasses(String s) throws IOException {
		java.util.List list = new ArrayList();
		ZipInputStream stream = null;
		
		// A cached result, even an empty one, is returned without opening the file again.
		if (initCtxClassNamesByJar.get(s) != null) {
			return initCtxClassNamesByJar.get(s);
		}
		
		try {
			stream = new ZipInputStream(new FileInputStream(FileUtils.getFile(contextURL, s)));
			ZipEntry nextEntry = null;
			while ((nextEntry = stream.getNextEntry()) != null) {
				if (nextEntry.isDirectory()) {
					continue;
				}
				String name = nextEntry.getName();
				// For the entry "org/foo/Bar.class" the last dot is at index 11, the extension is
				// "class" and the class name becomes "org.foo.Bar".
				int lastIndexOf = name.lastIndexOf('.');
				if (lastIndexOf == -1) {
					continue;
				}

				String ext = name.substring(lastIndexOf + 1);
				if ("class".equals(ext)) {
					// Replacing '/' with '.' keeps the string length, so the index found in the
					// original entry name still marks where the extension starts.
					String classCannonicalName = nextEntry.getName().replace('/', '.');
					list.add(classCannonicalName.substring(0, lastIndexOf));
				}
			}
		} finally {
			if (stream != null) {
				stream.close();
			}
		}


		java.util.List<String> initialContextClassNamesInJars = new ArrayList<String>();
		URL[] urls = null;
		URL url = null;
		try {
			// The class loader needs a URL; a path that is not a valid URL is retried with a file:
			// prefix, unless it already had one.
			url = new URL(contextURL, s);
		} catch (MalformedURLException e) {
			if (s.startsWith("file:")) {
				throw e;
			}

			url = new URL(contextURL, "file:" + s);
		}
		urls = new URL[]{url};
		// The loader holds only this one JAR; loadClassSafely tries the page's own loader and the
		// system loader first.
		URLClassLoader loader = new URLClassLoader(urls);
		Class c = InitialContextFactory.class;
		// filter classes, resulting list will have valid initialContextFactory class names
		for (String s1 : (java.util.List<String>) list) {
			Class c1 = null;
			try {
				c1 = loadClassSafely(loader, s1);
				// Keeps only classes assignable to InitialContextFactory; any class that fails to
				// load or link is skipped silently.
				if (c1 != null && c.isAssignableFrom(c1)) {
					initialContextClassNamesInJars.add(c1.getCanonicalName());
				}
			} catch (Exception | Error e) {
				//nop
			}
		}
		
		// Caches the filtered result under the unresolved path string passed in.
		initCtxClassNamesByJar.put(s, initialContextClassNamesInJars);
		
		return initialContextClassNamesInJars;
	}
	
	/**
	 * Tries the page's own loader through Class.forName, then the system class loader, and only
	 * then the JAR loader; returns null when every attempt fails.
	 */
	private Class loadClassSafely(URLClassLoader urlLoader, String javaClassName)
	        throws ClassNotFoundException {
	    Class candidate = null;
	    try {
	        // Class.forName with one argument also runs the class's static initializers.
	        candidate = Class.forName(javaClassName);
	    } catch (Exception err) {
	    	try {
	    		candidate = ClassLoader.getSystemClassLoader().loadClass(javaClassName);
	    	} catch (Exception err2) {
	    		// nop
	    	}
	    }
	    
	    if (candidate == null) {
	    	try {
	    		candidate = urlLoader.loadClass(javaClassName);
	    	} catch (LinkageError err) {
	    		try {
	    			// After a linkage error the class is looked up again without initializing it,
	    			// which can still give a usable Class for the assignability check.
	    			candidate = Class.forName(javaClassName, false, urlLoader);
	    		} catch (Error e) {
	    			// return null
	    		}
	    	}
	    }
	    
	    return candidate;
	}
	
	/**
	 * Appends new paths to the stored library string, dropping any that are already listed, and
	 * refreshes the list widget.
	 */
	private void addLibraryPaths(String[] urls) {
		if (urls.length > 0) {

			String oldUrlsString = connectionProperties.getProperty(JmsConnectionModel.LIBRARIES_PROPERTY);
			if (oldUrlsString == null) {
				oldUrlsString = "";
			}
			
			// With no stored libraries the split gives one empty element; it appends nothing
			// below, so adding "a.jar" and "b.jar" yields "a.jar;b.jar" with no leading separator.
			String[] oldUrls = oldUrlsString.split(";");
			Set<String> newUrlsList = new LinkedHashSet<String>();
			newUrlsList.addAll(Arrays.asList(oldUrls));
			
			newUrlsList.addAll(Arrays.asList(urls));
			String[] newUrls = newUrlsList.toArray(new String[newUrlsList.size()]);

			StringBuilder sb = new StringBuilder();
			for (String s : newUrls) {
				// The separator is written only once something has been appended, which is also
				// what skips the empty first element.
				if (sb.length() > 0) {
					sb.append(";");	
				}
				sb.append(s);
			}
			String libsString = sb.toString();
			connectionProperties.setProperty(JmsConnectionModel.LIBRARIES_PROPERTY, libsString);
			refreshLibrariesList();
		}
	}

	
	/**
	 * Rebuilds the list widget from the stored string, one entry per semicolon-separated piece;
	 * with no library property the list stays empty.
	 */
	private void refreshLibrariesList() {
		librariesList.removeAll();
		String libsString = connectionProperties.getProperty(JmsConnectionModel.LIBRARIES_PROPERTY);
		if (libsString == null) {
			return;
		}
		
		String[] libs =  libsString.split(";");
		for (int i = 0; i < libs.length; i++) {
			librariesList.add(libs[i].toString());
		}
	}

	
	/**
	 * Returns a new Properties holding the same entries, so changes made by the caller do not
	 * reach the page.
	 */
	public Properties getConnectionProperties() {
		Properties p = new Properties();
		p.putAll(connectionProperties);
		return p;
	}


	public void setWizard(JmsWizard jmsWizard) {
		this.wizard  = jmsWizard;
	}

	/**
	 * Should be set before createControl, because the first JAR scan already resolves relative
	 * paths against it.
	 */
	public void setContextURL(URL contextURL) {
		this.contextURL = contextURL;
	}

}
