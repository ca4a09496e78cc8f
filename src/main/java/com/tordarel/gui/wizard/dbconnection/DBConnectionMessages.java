/*
 * Holds the localized texts of the database connection wizard, its driver tree and its save step
 * as public static strings. The static initializer passes the class to the Eclipse NLS loader. The
 * loader fills each field from the properties bundle named in BUNDLE_NAME by matching the field
 * name to a key. Other classes then read the texts directly, some of them as MessageFormat
 * patterns. Loading happens once, when the class is first used.
 */
package com.tordarel.gui.wizard.dbconnection;

import org.eclipse.osgi.util.NLS;

public class DBConnectionMessages extends NLS {
    /**
     * Bundle base name that the NLS loader looks up. It equals this class's qualified name, so the
     * properties file lives beside the class under the same package path. Changing it without
     * moving the file means the loader cannot find the texts.
     */
    private static final String BUNDLE_NAME = "com.tordarel.gui.wizard.dbconnection.DBConnectionMessages"; //$NON-NLS-1$
    
    /**
     * Texts for the connection page. The fields are not final because the loader assigns them by
     * reflection when the class is initialized. A field is filled only when the bundle has a key
     * spelled exactly like it, so renaming a field needs the same change in the properties file.
     */
    public static String DBConnectionPage_advanced;
    public static String DBConnectionPage_availableDrivers;
    public static String DBConnectionPage_basic;
    public static String DBConnectionPage_cannotEditConnection;
    public static String DBConnectionPage_cannotResolveParam;
    public static String DBConnectionPage_connection;
    public static String DBConnectionPage_connectionCanceled;
    public static String DBConnectionPage_connectionInvalid;
    public static String DBConnectionPage_connectionInvalidMissingDriver;
    public static String DBConnectionPage_connectionInvalidResultMessage;
    public static String DBConnectionPage_connectionValid;
    public static String DBConnectionPage_customJDBCProperties;
    public static String DBConnectionPage_databaseConnection;
    public static String DBConnectionPage_defineDatabaseConnection;
    public static String DBConnectionPage_encryptError;
    public static String DBConnectionPage_encryptPassword;
    public static String DBConnectionPage_enterPassword;
    public static String DBConnectionPage_error;
    public static String DBConnectionPage_errorConnection;
    public static String DBConnectionPage_failedToCreateURL;
    public static String DBConnectionPage_failedToResolveDirPath;
    public static String DBConnectionPage_file;
    public static String DBConnectionPage_holdability;
    public static String DBConnectionPage_invalidEncryptDecryptPassword;
    public static String DBConnectionPage_invalidHoldability;
    public static String DBConnectionPage_invalidTransactionIsolation;
    public static String DBConnectionPage_jdbcSpecific;
    public static String DBConnectionPage_jndi;
    public static String DBConnectionPage_leaveFieldEmptyAndSelectDriver;
    public static String DBConnectionPage_loadFromFile;
    public static String DBConnectionPage_missingJDBCURL;
    public static String DBConnectionPage_name;
    public static String DBConnectionPage_noDriverSelected;
    public static String DBConnectionPage_notFound;
    public static String DBConnectionPage_password;
    public static String DBConnectionPage_testingConnection;
    public static String DBConnectionPage_unableToEstablishConnection;
    public static String DBConnectionPage_url;
    public static String DBConnectionPage_user;
    public static String DBConnectionPage_validateConnection;
    public static String DBConnectionPage_warning;
    public static String DBConnectionPage_threadSafeConnection;
    public static String DBConnectionPage_transactionIsolation;
    
    /**
     * Texts of the wizard itself. DBWizard_failedToLoadPropertiesFile is a MessageFormat pattern
     * that the wizard fills with the name of the project parameter file. DBWizard_warning and
     * DBWizard_invalidConnection form the confirmation box shown when finishing with an invalid
     * connection.
     */
    public static String DBWizard_failedToLoadPropertiesFile;
    public static String DBWizard_invalidConnection;
    public static String DBWizard_saveConnection;
    public static String DBWizard_saveConnectionToCFG;
    public static String DBWizard_warning;

    /**
     * Texts for the driver tree and its driver loading actions, filled the same way as the groups
     * above.
     */
    public static String DriverViewer_addJdbcDriverManually;
    public static String DriverViewer_addJarToDriverClassPath;
    public static String DriverViewer_loadDriverFromJar;
    public static String DriverViewer_addDriverManually;
    public static String DriverViewer_enterClassName;
    public static String DriverViewer_emptyDriverName;
    public static String DriverViewer_driverExists;
    public static String DriverViewer_propertyExists;
    public static String DriverViewer_propertyExistsOverwrite;
    public static String DriverViewer_removeSelected;
    public static String DriverViewer_failedToLoadDriverFrom;
    public static String DriverViewer_failedToLoadClassUnsupportedClassVersion;
    public static String DriverViewer_failedToLoadClassFromJarUnsupportedClassVersion;
    public static String DriverViewer_driverLoadError;
    public static String DriverViewer_driverDefinitionCollision;
    public static String DriverViewer_driverAlreadyLoaded;
    public static String DriverViewer_alreadyLoadedUpdateDriverReference;
    public static String DriverViewer_cannotAddLibToDefaultDriver;
    public static String DriverViewer_driverCouldnotBeLoaded;
    public static String DriverViewer_driverLoadingIssueTitle;
    public static String DriverViewer_driverLoadingIssueMessage;
    public static String DriverViewer_unknownColumnViewer;

    
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, DBConnectionMessages.class);
	}

	/**
	 * The constructor is private because the class only carries static fields and is never
	 * instantiated.
	 */
	private DBConnectionMessages() {
	}
}
