// Stand-in for the engine's JdbcDriverDescription: a JDBC driver the engine offers: driver class, URL hint, libraries and specific.
package org.aldetec.connection.jdbc.driver;

import java.net.URL;

import org.aldetec.connection.jdbc.specific.JdbcSpecificDescription;
import org.aldetec.connection.jdbc.specific.JdbcSpecificFactory;
import org.aldetec.exception.ComponentNotReadyException;

public class JdbcDriverDescription {
	private final String database, name, dbDriver, urlHint, jdbcSpecific;

	public JdbcDriverDescription(String database, String name, String dbDriver, String urlHint, String jdbcSpecific) {
		this.database = database;
		this.name = name;
		this.dbDriver = dbDriver;
		this.urlHint = urlHint;
		this.jdbcSpecific = jdbcSpecific;
	}
	public String getDatabase() { return database; }
	public String getName() { return name; }
	public String getDbDriver() { return dbDriver; }
	public String[] getUrlHints() { return new String[] { urlHint }; }
	/** The drivers are on the plug-in's class path, so no library is needed. */
	public URL[] getDriverLibraryURLs() throws ComponentNotReadyException { return new URL[0]; }
	public JdbcSpecificDescription getJdbcSpecificDescription() { return JdbcSpecificFactory.getJdbcSpecificDescription(jdbcSpecific); }
}
