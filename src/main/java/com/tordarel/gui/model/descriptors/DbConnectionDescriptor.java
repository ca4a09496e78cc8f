/*
 * Lists the editable properties of a database connection; the constructor flag picks one of two
 * fixed arrays, the full JDBC and JNDI set for an internal connection or only a config file and ID
 * for an external one. Every property here is user-removable, while locked and lock message are
 * created non-modifiable.
 */
package com.tordarel.gui.model.descriptors;

public class DbConnectionDescriptor extends DescriptorBase {

	public final static PropertyDescriptor ID_PROPERTY = new PropertyDescriptor("id", "ID", TypeDescriptors.ID_TYPE, true, true);

	public final static PropertyDescriptor NAME_PROPERTY = new PropertyDescriptor("name", "Name", TypeDescriptors.STRING_TYPE, true, true);

	public final static PropertyDescriptor TYPE_PROPERTY = new PropertyDescriptor("type", "Type", TypeDescriptors.STRING_TYPE, true, false);

	public final static PropertyDescriptor URL_PROPERTY = new PropertyDescriptor("dbURL", "JDBC url", TypeDescriptors.STRING_TYPE, true, true);

	public final static PropertyDescriptor DRIVER_PROPERTY = new PropertyDescriptor("dbDriver", "JDBC driver", TypeDescriptors.STRING_TYPE, true, true);

	public final static PropertyDescriptor JNDI_NAME_PROPERTY = new PropertyDescriptor("jndiName", "JNDI name", TypeDescriptors.STRING_TYPE, true, true);

	/**
	 * Typed PASSWORD_TYPE rather than STRING_TYPE, unlike the user name beside it.
	 */
	public final static PropertyDescriptor PASSWORD_PROPERTY = new PropertyDescriptor("password", "Password", TypeDescriptors.PASSWORD_TYPE, true, true);

	public final static PropertyDescriptor USER_PROPERTY = new PropertyDescriptor("user", "User", TypeDescriptors.STRING_TYPE, true, true);

	/**
	 * The driver library is a FILE_TYPE value, while the JDBC url and driver stay plain strings.
	 */
	public final static PropertyDescriptor DRIVER_LIBRARY_PROPERTY = new PropertyDescriptor("driverLibrary", "Driver library", TypeDescriptors.FILE_TYPE, true, true);

	public final static PropertyDescriptor THREAD_SAFE_PROPERTY = new PropertyDescriptor("threadSafeConnection", "Thread-safe connection", TypeDescriptors.BOOL_TYPE, true, true);

	/**
	 * Transaction isolation and holdability are both held as INT_TYPE values.
	 */
	public final static PropertyDescriptor TRANSACTION_ISOLATION_PROPERTY = new PropertyDescriptor("transactionIsolation", "Transaction isolation", TypeDescriptors.INT_TYPE, true, true);

	public final static PropertyDescriptor HOLDABILITY_PROPERTY = new PropertyDescriptor("holdability", "Holdability", TypeDescriptors.INT_TYPE, true, true);

	public final static PropertyDescriptor LOCKED_PROPERTY = new PropertyDescriptor("locked", "Locked", TypeDescriptors.BOOL_TYPE, true, false);

	public final static PropertyDescriptor LOCK_MESSAGE_PROPERTY = new PropertyDescriptor("lockMessage", "Lock message", TypeDescriptors.STRING_TYPE, true, false);

	public final static PropertyDescriptor DB_CONFIG_PROPERTY = new PropertyDescriptor("dbConfig", "DB config file", TypeDescriptors.STRING_TYPE, true, true);

	/**
	 * Array order is the order handed to setProperties: name comes first and ID seventh. Every
	 * internal connection passes this same static array.
	 */
	private final static PropertyDescriptor[] DEFAULT_PROPERTIES = new PropertyDescriptor[] { NAME_PROPERTY, URL_PROPERTY, DRIVER_PROPERTY, JNDI_NAME_PROPERTY, PASSWORD_PROPERTY, USER_PROPERTY, 
			ID_PROPERTY, DRIVER_LIBRARY_PROPERTY, THREAD_SAFE_PROPERTY, TRANSACTION_ISOLATION_PROPERTY, HOLDABILITY_PROPERTY, LOCKED_PROPERTY, LOCK_MESSAGE_PROPERTY };
	
	/**
	 * The external form keeps the config file and ID only; dbConfig is a plain STRING_TYPE here,
	 * not FILE_TYPE like driverLibrary.
	 */
	private final static PropertyDescriptor[] EXTERNAL_PROPERTIES = new PropertyDescriptor[] { DB_CONFIG_PROPERTY, ID_PROPERTY };

	public DbConnectionDescriptor(boolean isExternal) {
		setProperties(isExternal ? EXTERNAL_PROPERTIES : DEFAULT_PROPERTIES);
	}
}
