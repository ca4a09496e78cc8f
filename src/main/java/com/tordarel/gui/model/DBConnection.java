/*
 * Represents a JDBC database connection in the GUI graph model, in one of two forms. An internal
 * connection keeps its settings as element properties, and an external one keeps only a path to a
 * properties file. getConnectionProperties gathers the settings from either source, can resolve
 * graph references and can decrypt the password after asking for a key in a dialog.
 * createEngineConnection hands those settings to the engine runtime, and getEngineConnection
 * caches the result. getExternalInstance and getInternalInstance convert between the two forms,
 * and the lock state is kept as ordinary element properties.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.Assert;
import com.tordarel.commons.bean.OrderElement;
import com.tordarel.commons.collections.CompoundIterator;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.Lockable;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.DbConnectionDescriptor;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;
import com.tordarel.gui.plugin.runtime.CloverRuntimeRepository;
import com.tordarel.gui.utils.ProjectUtils;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.dbconnection.DriverLibraryConstants;
import com.tordarel.gui.wizard.dbconnection.PasswordInputDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.aldetec.connection.jdbc.specific.JdbcSpecificDescription;
import org.aldetec.connection.jdbc.specific.JdbcSpecificFactory;
import org.aldetec.data.Defaults;
import org.aldetec.database.sql.JdbcSpecific;
import org.aldetec.exception.AldetecException;
import org.aldetec.util.crypto.Enigma;
import org.aldetec.util.property.PropertiesUtils;
import org.aldetec.util.property.RefResFlag;

public class DBConnection extends Connection implements OrderElement, Lockable {
	/**
	 * Messages shown in error dialogs; the second argument is the default text used for each
	 * resource key.
	 */
	private static final TextResource encryptPasswordMessage = GraphEditor.getResources().createText("DBConnection.EncryptPasswordMessage", "Invalid encrypt/decrypt password.");
	private static final TextResource connectionErrorTitle = GraphEditor.getResources().createText("DBConnection.CreateConnectionErrorTitle", "Database connection problem");
	private static final TextResource connectionErrorMessage = GraphEditor.getResources().createText("DBConnection.CreateConnectionErrorMessage", "Engine connection cannot be created with reason: ");
	
	public static final String JDBC_TYPE = "JDBC";

	public static final String NAME_PROPERTY = DbConnectionDescriptor.NAME_PROPERTY.getName();
	public static final String TYPE_PROPERTY = DbConnectionDescriptor.TYPE_PROPERTY.getName();
	
	public static final String DB_CONFIG_PROPERTY = DbConnectionDescriptor.DB_CONFIG_PROPERTY.getName();

	/**
	 * Property names come from the descriptor, so they match the keys used by properties() and by
	 * getConnectionProperties.
	 */
	private static final String urlProperty = DbConnectionDescriptor.URL_PROPERTY.getName();
	public static final String DB_DRIVER_PROPERTY = DbConnectionDescriptor.DRIVER_PROPERTY.getName();
	private static final String databaseProperty = DbConnectionDescriptor.JNDI_NAME_PROPERTY.getName();
	private static final String userProperty = DbConnectionDescriptor.USER_PROPERTY.getName();
	private static final String passwordProperty = DbConnectionDescriptor.PASSWORD_PROPERTY.getName();
	private static final String driverLibraryProperty = DbConnectionDescriptor.DRIVER_LIBRARY_PROPERTY.getName();
	private static final String threadSafeProperty = DbConnectionDescriptor.THREAD_SAFE_PROPERTY.getName();
	private static final String transactionIsolationProperty = DbConnectionDescriptor.TRANSACTION_ISOLATION_PROPERTY.getName();
	private static final String holdabilityProperty = DbConnectionDescriptor.HOLDABILITY_PROPERTY.getName();
	
	public static final String LOCK_PROPERTY = DbConnectionDescriptor.LOCKED_PROPERTY.getName();
	public static final String LOCK_MESSAGE_PROPERTY = DbConnectionDescriptor.LOCK_MESSAGE_PROPERTY.getName();

	/**
	 * Set by the constructors and carried over by copyTo; it decides whether settings are read
	 * from the element or from the file named by the dbConfig property.
	 */
	private boolean external;
	/**
	 * Key handed to Enigma; it is replaced by whatever the user types each time an encrypted
	 * password is decrypted.
	 */
	private String encryptPassword;
	/**
	 * Filled lazily by getEngineConnection; it stays null when creation fails, so a later call
	 * tries again.
	 */
	private org.aldetec.database.sql.DBConnection engineConnection = null;
	/**
	 * Cache for getJdbcSpecific; only a non-null value short-circuits later lookups.
	 */
	JdbcSpecific jdbcSpecific;

	/**
	 * Private constructor used for cloning only.
	 * 
	 * @param id connection ID
	 * @see #createCopy()
	 */
	private DBConnection(String id) {
		// Registers as an internal connection, and external keeps its default of false until
		// copyTo overwrites it.
		super(id, ComponentRegistry.INTERNAL_DB_CONNECTION);

		setPropertyValue(TYPE_PROPERTY, new ExString(JDBC_TYPE, this));
	}

	public DBConnection(String id, ExString dbConfig) {
		this(id, dbConfig, null);
	}	
	
	public DBConnection(String id, ExString dbConfig, String encryptPassword) {
		// External form: only the config path is stored, and all other settings are read from that
		// file on demand.
		super(id, ComponentRegistry.EXTERNAL_DB_CONNECTION);

		setDBConfig(dbConfig);
		external = true;
		setEncryptPassword(encryptPassword);

		setPropertyValue(TYPE_PROPERTY, new ExString(JDBC_TYPE, this));
	}

	public DBConnection(String id, Properties data) {
		this(id, data, null);
	}	
	
	public DBConnection(String id, Properties data, String encryptPassword) {
		super(id, ComponentRegistry.INTERNAL_DB_CONNECTION);

		// Set before setConnectionData, which fails an assertion for external connections.
		external = false;
		setEncryptPassword(encryptPassword);
		
		setConnectionData(data);
		
		setPropertyValue(TYPE_PROPERTY, new ExString(JDBC_TYPE, this));
	}

	@Override
	public DBConnection createCopy() {
		// The null id is passed on as is; copyTo then supplies the config, the external flag, the
		// key and the graph.
		DBConnection ret = new DBConnection(null);
		copyTo(ret);
		return ret;
	}

	@Override
	public void copyTo(ElementBase eb) {
		// Neither cached field is copied (engineConnection, jdbcSpecific), so the copy builds its
		// own engine connection and JDBC specific on first use.
		super.copyTo(eb);

		DBConnection conn = (DBConnection) eb;
		
		conn.setDBConfig(getDBConfig());
		conn.external = external;
		conn.setEncryptPassword(getEncryptPassword());
		conn.setGraph(getGraph());
	}
	
	public Properties getConnectionProperties(boolean refResolve, boolean decryptPassword) throws Exception {
		return getConnectionProperties(refResolve, decryptPassword, false);
	}
	
	/**
	 * Uses the external file or the element's properties as the source. It then optionally
	 * resolves references and optionally decrypts the password; keepPasswdEnTag keeps the
	 * passwordEncrypted entry in the result.
	 */
	public Properties getConnectionProperties(boolean refResolve, boolean decryptPassword, boolean keepPasswdEnTag) throws Exception {
		Properties ret;
		
		if (isExternal()) {
			ret = loadExternalProperties();
		} else {
			ret = getPropertiesAsProperties();
			if (decryptPassword) {
				// Only the internal form carries the type entry, and it is dropped only when the
				// caller asks for decryption; external file contents are returned as loaded.
				ret.remove(TYPE_PROPERTY);
			}
		}

		// Needs an attached graph, because its reference resolver rewrites the values in place.
		if (refResolve) {
			// prepare sandbox resource references (@data@, ...)
			getGraph().getRefResolver().resolveAll(ret);
		}
		
		// The flag is read after reference resolution, so a resolved value decides whether
		// decryption happens.
		if (decryptPassword && isPasswordEncrypted(ret)) {			
			if (!keepPasswdEnTag) {
				ret.remove("passwordEncrypted");
			}

			// The dialog is prefilled with the current key. If it is cancelled, the password stays
			// encrypted in the result.
			PasswordInputDialog passwordDialog = new PasswordInputDialog(null, "Encrypt password", "Enter password",
					getEncryptPassword(), null);
			if (passwordDialog.open() == Dialog.OK) {
				try {
					// The typed key is stored before decrypting, so a wrong key is remembered. On
					// failure an error dialog is shown and the encrypted value is returned
					// unchanged.
					setEncryptPassword(passwordDialog.getValue());
					Enigma enigma = new Enigma(getEncryptPassword());
					ret.setProperty(passwordProperty,
							enigma.decrypt(resolveRef(ret.getProperty(passwordProperty))));
				} catch (AldetecException e) {
					MessageDialog.openError(null, "Encrypt error", encryptPasswordMessage.toString());
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public org.aldetec.database.sql.DBConnection getEngineConnection() {
		// prepare sandbox resource references (@data@, ...)
		return getEngineConnection(true, true);
	}
	
	public org.aldetec.database.sql.DBConnection getEngineConnection(boolean refReoslver, boolean decryptPassword) {
		// Once a connection is cached, the flags passed to later calls have no effect.
		if (engineConnection == null) {
			engineConnection = createEngineConnection(refReoslver, decryptPassword);
		}
		return engineConnection;
	}
	
	public static Properties prepareDriverLibraryURLs(Properties props, ETLGraph graph) {
		// Works on a copy, so the caller's properties are not changed.
		Properties resolvedProperies = new Properties();
		resolvedProperies.putAll(props);
		if(resolvedProperies.containsKey(driverLibraryProperty)) {
			// Each path is resolved against the graph and turned into a URL; a path whose URL is
			// malformed is kept as written. Every entry, the last included, is followed by the
			// separator. For example, two paths give: URL one, separator, URL two, separator.
			String[] libraryPaths = resolvedProperies.getProperty(driverLibraryProperty).split(Defaults.DEFAULT_PATH_SEPARATOR_REGEX);
			StringBuilder newPaths = new StringBuilder();
			for (int i = 0; i < libraryPaths.length; i++) {
				try {
					newPaths.append(ResourceUtil.getResource(graph, libraryPaths[i]).toURL().toString());
				} catch (MalformedURLException ex) {
					newPaths.append(libraryPaths[i]);
				}
				newPaths.append(DriverLibraryConstants.PATH_SEPARATOR_REGEX);
			}
			resolvedProperies.setProperty(driverLibraryProperty, newPaths.substring(0, newPaths.length()));
		}
		return resolvedProperies;
	}
	
	/**
	 * Takes the runtime for this connection and asks it for a connection keyed by the graph's
	 * editor input and this id, using properties whose driver libraries are already URLs. The
	 * connection is initialised before it is returned. On any failure the result is null, so
	 * callers must check for it.
	 */
	public org.aldetec.database.sql.DBConnection createEngineConnection(boolean refResolve, boolean decryptConnection) {
		org.aldetec.database.sql.DBConnection ret = null;
		try {
			Properties prop = getConnectionProperties(refResolve, decryptConnection);
			ret = CloverRuntimeRepository.INSTANCE.getRuntime(this).getDBConnection(ProjectUtils.getEditorInput(getGraph()), getId(), prepareDriverLibraryURLs(prop, getGraph()));
			ret.init();
			return ret;
		} catch (IOException e) {
			// An IOException is only logged. Every other exception is logged and also reported in
			// a dialog on the active shell.
			GuiPlugin.logErrorMessage(ModelMessages.external_db_unavailable, e);
			return null;
		} catch (Exception e) {
			GuiPlugin.log(e);
			MessageDialog.openError(Display.getDefault().getActiveShell(), connectionErrorTitle.toString(), connectionErrorMessage.toString() + e.getMessage());
			return null;
		}
	}
	
	private static boolean isPasswordEncrypted(Properties properties) {
		// A missing entry counts as false, and so does any value other than "true" in any letter
		// case.
		return Boolean.parseBoolean(properties.getProperty("passwordEncrypted", "false"));
	}
	
	public void setConnectionData(Properties data) {
		// External settings live in the file, so they can only change through the dbConfig path.
		if (isExternal()) {
			Assert.fail("cannot set connection data for external connections");
		} else {
			setPropertiesFromProperties(data);
		}
	}

	public ExString getDBConfig() {
		return (ExString) getPropertyValue(DB_CONFIG_PROPERTY);
	}
	
	public void setDBConfig(ExString newCfg) {
		setPropertyValue(DB_CONFIG_PROPERTY, newCfg);
	}

	public String getEncryptPassword() {
		return encryptPassword;
	}

	public void setEncryptPassword(String password) {
		encryptPassword = password;
	}
	
	public boolean isExternal() {
		return external;
	}

	public ICommonResource getExternalDataPath() {
		// Requires the external form and an attached graph. The path is read with
		// special-character handling off and then resolved as a resource of the graph.
		Assert.isTrue(isExternal(), "internal/external conflict");
		ETLGraph graph = getGraph();
		Assert.notNull(graph, "null graph");
		String fileURL = getDBConfig().getValue(RefResFlag.SPEC_CHARACTERS_OFF);
		return ResourceUtil.getResource(graph, fileURL);
	}
	
	@Override
	public Iterator properties() {
		// The external form exposes only type and config path; the internal form exposes its fixed
		// list. The base class's properties follow in both cases.
		return new CompoundIterator(isExternal()
				? new String[] {
						TYPE_PROPERTY,
						DB_CONFIG_PROPERTY } 
				: new String[] {
						NAME_PROPERTY,
						TYPE_PROPERTY,
						urlProperty,
						DB_DRIVER_PROPERTY,
						databaseProperty,
						userProperty,
						passwordProperty, threadSafeProperty, transactionIsolationProperty, holdabilityProperty }, super.properties());
	}

	private Properties loadExternalProperties() throws Exception {
		Properties data = new Properties();
		// Failures from resolving or reading the file propagate to the caller.
		ICommonResource ipath = getExternalDataPath();
		InputStream is = ipath.getInputStream();
		PropertiesUtils.loadProperties(data, is);
		return data;
	}
	
	public String getOrderKey() {
		// Sorts external connections by config path and internal ones by name.
		return isExternal() ? getDBConfig().toString() : ((ExString)getPropertyValue(NAME_PROPERTY)).toString();
	}

	@Override
	public String getType() {
		return JDBC_TYPE;
	}

	@Override
	public boolean isExternalizable() {
		// Only an internal connection can be externalized, and only an external one can be
		// internalized.
		return !external;
	}

	@Override
	public Connection getExternalInstance(IFile path) throws Exception {
		if(external) {
			throw new UnsupportedOperationException();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Properties connectionProperties = new Properties();
		connectionProperties.setProperty(NAME_PROPERTY, String.valueOf(getPropertyValue(NAME_PROPERTY)));
		// Lock entries are written only while the connection is locked.
		if(isLocked()) {
			connectionProperties.setProperty(LOCK_PROPERTY, String.valueOf(getPropertyValue(LOCK_PROPERTY)));
			connectionProperties.setProperty(LOCK_MESSAGE_PROPERTY, String.valueOf(getPropertyValue(LOCK_MESSAGE_PROPERTY)));
		}
		Properties props = getConnectionProperties(false, false);
		
		// Each known key is copied only when it is present; absent keys are left out of the file.
		if (props.get("user") != null) {
			connectionProperties.setProperty("user", (String)props.get("user"));
		}
		
		if (props.get("password") != null) {
			connectionProperties.setProperty("password", (String)props.get("password"));
		}
		
		if (props.get("dbURL") != null) {
			connectionProperties.setProperty("dbURL", (String)props.get("dbURL"));
		}
		
		if (props.get("dbDriver") != null) {
			connectionProperties.setProperty("dbDriver", (String)props.get("dbDriver"));
		}
		
		if (props.get("database") != null) {
			connectionProperties.setProperty("database", (String)props.get("database"));
		}
		
		if (props.get("driverLibrary") != null) {
			connectionProperties.setProperty("driverLibrary", (String)props.get("driverLibrary"));
		}
		
		if (props.get("jdbcSpecific") != null) {
			connectionProperties.setProperty("jdbcSpecific", (String)props.get("jdbcSpecific"));
		}
		
		if (props.get("jndiName") != null) {
			connectionProperties.setProperty("jndiName", (String)props.get("jndiName"));
		}
		
		if (props.get("holdability") != null) {
			connectionProperties.setProperty("holdability", (String)props.get("holdability"));
		}
		
		if (props.get("transactionIsolation") != null) {
			connectionProperties.setProperty("transactionIsolation", (String)props.get("transactionIsolation"));
		}
		
		if (props.get("transactionIsolation") != null) {
			connectionProperties.setProperty("transactionIsolation", (String)props.get("transactionIsolation"));
		}
		
		// A missing thread-safe entry is written as true, and a missing passwordEncrypted entry as
		// false.
		connectionProperties.setProperty("threadSafeConnection", props.getProperty("threadSafeConnection", Boolean.toString(true)));

		connectionProperties.setProperty("passwordEncrypted", props.getProperty("passwordEncrypted", Boolean.toString(false)));

		connectionProperties.store(bos, null);
		ByteArrayInputStream source = new ByteArrayInputStream(bos.toByteArray());
		// With force set to true, the file is overwritten even if it is out of sync with the file
		// system; no local history is kept.
		path.setContents(source, true, false, null);
		// The file's workspace path is turned into a project path so that the new connection can
		// find it through getExternalDataPath.
		ICommonResource resource = ResourceUtil.getResource(getGraph(), path.getFullPath().toPortableString());
		ExString exConnectionPath = ResourceUtil.toProjectPath(getGraph(), resource);
		return new DBConnection(getId(), exConnectionPath, getEncryptPassword());
	}

	@Override
	public boolean isInternalizable() {
		return external;
	}

	@Override
	public Connection getInternalInstance() throws UnsupportedOperationException, IOException {
		DBConnection dbConnection;
		
		if(!external) {
			throw new UnsupportedOperationException();
		}
		
		try {
			dbConnection = new DBConnection(getId(), loadExternalProperties(), getEncryptPassword());
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}

		//if DB Connection contains no name, but path to file -> add name from file name
		Object dbConfigFile;
		// Runs only when a config path exists and the file has no name entry. The name becomes the
		// file name without its last extension: "conns/MyDb.cfg" gives "MyDb", "a.b.cfg" gives
		// "a.b", and a name with no dot is kept whole.
		if ((dbConfigFile = getPropertiesAsProperties().get(DB_CONFIG_PROPERTY)) != null 
				&& dbConnection.getProperties().get(NAME_PROPERTY) == null) {
			String sDBConfigFile = dbConfigFile.toString();
			sDBConfigFile = new File(sDBConfigFile).getName();
			if (sDBConfigFile.lastIndexOf('.') != -1) {
				sDBConfigFile = sDBConfigFile.substring(0, sDBConfigFile.lastIndexOf('.'));
			}
			dbConnection.getProperties().put(NAME_PROPERTY, new ExString(sDBConfigFile, getGraph()));
		}
			
		return dbConnection;
	}
	
	/**
	 * Reads properties without resolving or decrypting. A missing jdbcSpecific key or a failed
	 * lookup yields null, which is not cached, so the next call looks again.
	 */
	public JdbcSpecific getJdbcSpecific() {
		if (jdbcSpecific != null) {
			return jdbcSpecific;
		}
		try {
			Properties prop = getConnectionProperties(false, false);
			if (prop.containsKey("jdbcSpecific")) {
				JdbcSpecificDescription jdbcSpecificDescription = JdbcSpecificFactory.getJdbcSpecificDescription(prop.getProperty("jdbcSpecific"));
				if (jdbcSpecificDescription == null) {
					// An unknown specific is turned into null by the catch blocks below, the same
					// as any other failure.
					throw new IllegalArgumentException("JDBC specific cannot be resolved");
				}
				jdbcSpecific = jdbcSpecificDescription.getJdbcSpecific();
			}
		} catch (IllegalArgumentException e) {
			jdbcSpecific = null;
		} catch (Exception e) {
			jdbcSpecific = null;
		}
		return jdbcSpecific;
	}
	
	@Override
	/**
	 * See {@link Lockable}
	 */
	public String getLockMessage() {
		// Returns null when no message property is set.
		ExString message = (ExString) getPropertyValue(LOCK_MESSAGE_PROPERTY);
		
		if (message != null) {
			return message.toString();
		} else {
			return null;
		}
	}
	
	@Override
	/**
	 * See {@link Lockable}
	 */
	public void lock(String lockMessage) {
		// Stores the flag as an ExBoolean; isLocked also accepts an ExString value.
		setPropertyValue(LOCK_PROPERTY, new ExBoolean(Boolean.valueOf(true)));
		setPropertyValue(LOCK_MESSAGE_PROPERTY, new ExString(lockMessage));
	}
	
	@Override
	/**
	 * See {@link Lockable}
	 */
	public void unlock() {
		// Stores wrappers that hold null rather than removing the properties; isLocked treats a
		// null value as unlocked.
		setPropertyValue(LOCK_PROPERTY, new ExBoolean((Boolean)null));
		setPropertyValue(LOCK_MESSAGE_PROPERTY, new ExString((String)null));
	}
	
	@Override
	/**
	 * See {@link Lockable}
	 */
	public boolean isLocked() {
		// The value may be an ExBoolean or an ExString holding text such as one loaded from a
		// file. Text is parsed by Boolean's rules, so "TRUE" locks and "yes" does not.
		ExType value = (ExType) getPropertyValue(LOCK_PROPERTY);
		if (value != null && value.getValue() != null) {
			boolean result = false;
			
			if (value instanceof ExBoolean) {
				result = ((ExBoolean) value).getValue();
			} else {
				result = new Boolean(((ExString) value).getValue());
			}
			
			return result;
		} else {
			return false;
		}
	}
}
