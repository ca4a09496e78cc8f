// Stand-in for the engine's DBConnectionImpl: a database connection opened over JDBC from the connection settings (dbDriver or database, dbURL, user, password, driverLibrary); one java.sql connection per user id.
package org.aldetec.connection.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.aldetec.connection.jdbc.driver.JdbcDriverDescription;
import org.aldetec.connection.jdbc.driver.JdbcDriverFactory;
import org.aldetec.connection.jdbc.specific.JdbcSpecificDescription;
import org.aldetec.connection.jdbc.specific.JdbcSpecificFactory;
import org.aldetec.connection.jdbc.specific.impl.DefaultJdbcSpecific;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.database.sql.JdbcSpecific;
import org.aldetec.database.sql.SqlConnection;
import org.aldetec.exception.AldetecException;
import org.aldetec.exception.ComponentNotReadyException;

public class DBConnectionImpl implements DBConnection {
	private final String id;
	private final Properties properties;
	private final Map<String, SqlConnection> connections = new ConcurrentHashMap<String, SqlConnection>();
	private Driver driver;
	private JdbcSpecific jdbcSpecific;

	public DBConnectionImpl(String id, Properties properties) {
		this.id = id;
		this.properties = properties;
	}
	public String getId() { return id; }
	public Properties getProperties() { return properties; }

	public synchronized void init() throws ComponentNotReadyException {
		if (driver != null) return;
		String database = properties.getProperty("database");
		JdbcDriverDescription description = database == null ? null : JdbcDriverFactory.getJdbcDriverDescriptor(database);
		String driverClass = properties.getProperty("dbDriver", description == null ? null : description.getDbDriver());
		JdbcSpecificDescription specific = JdbcSpecificFactory.getJdbcSpecificDescription(properties.getProperty("jdbcSpecific",
				description == null ? "GENERIC" : description.getJdbcSpecificDescription().getDatabase()));
		jdbcSpecific = specific == null ? DefaultJdbcSpecific.getInstance() : specific.getJdbcSpecific();
		try {
			List<URL> libraries = new ArrayList<URL>();
			for (String lib : properties.getProperty("driverLibrary", "").split(";")) {
				if (!lib.trim().isEmpty()) libraries.add(new URL(lib.trim()));
			}
			ClassLoader loader = new URLClassLoader(libraries.toArray(new URL[libraries.size()]), DBConnectionImpl.class.getClassLoader());
			driver = (Driver) Class.forName(driverClass, true, loader).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new ComponentNotReadyException("Cannot load JDBC driver " + driverClass, e);
		}
	}

	public SqlConnection getConnection(String elementId) throws AldetecException {
		return getConnection(elementId, JdbcSpecific.OperationType.UNKNOWN);
	}
	public SqlConnection getConnection(String elementId, JdbcSpecific.OperationType operationType) throws AldetecException {
		SqlConnection connection = connections.get(elementId);
		if (connection == null) {
			init();
			try {
				connection = wrap(connect());
			} catch (SQLException e) {
				throw new AldetecException("Cannot connect to " + properties.getProperty("dbURL") + ": " + e.getMessage(), e);
			}
			connections.put(elementId, connection);
		}
		return connection;
	}

	private Connection connect() throws SQLException {
		Properties info = new Properties();
		for (String key : new String[] { "user", "password" }) {
			if (properties.getProperty(key) != null) info.setProperty(key, properties.getProperty(key));
		}
		Connection c = driver.connect(properties.getProperty("dbURL"), info);
		if (c == null) throw new SQLException("The driver does not accept the URL " + properties.getProperty("dbURL"));
		if (properties.getProperty("transactionIsolation") != null) c.setTransactionIsolation(Integer.parseInt(properties.getProperty("transactionIsolation")));
		if (properties.getProperty("holdability") != null) c.setHoldability(Integer.parseInt(properties.getProperty("holdability")));
		return c;
	}

	/** Adds the SqlConnection methods to a java.sql connection; all others go to the connection itself. */
	private SqlConnection wrap(final Connection c) {
		return (SqlConnection) Proxy.newProxyInstance(SqlConnection.class.getClassLoader(), new Class[] { SqlConnection.class }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "getJdbcSpecific": return jdbcSpecific;
			case "getSchemas":
				if (m.getDeclaringClass() != SqlConnection.class) break;
				List<String> schemas = new ArrayList<String>();
				try (ResultSet rs = jdbcSpecific.isSchemaRequired() ? c.getMetaData().getSchemas() : c.getMetaData().getCatalogs()) {
					while (rs.next()) schemas.add(rs.getString(1));
				}
				return schemas;
			case "getTables":
				if (m.getDeclaringClass() != SqlConnection.class) break;
				String schema = (String) args[0];
				return jdbcSpecific.isSchemaRequired() ? c.getMetaData().getTables(null, schema, "%", new String[] { "TABLE", "VIEW" })
						: c.getMetaData().getTables(schema, null, "%", new String[] { "TABLE", "VIEW" });
			case "getColumns":
				if (m.getDeclaringClass() != SqlConnection.class) break;
				String table = args[1] != null ? args[1] + "." + args[2] : args[0] != null ? args[0] + "." + args[2] : (String) args[2];
				return c.createStatement().executeQuery("select * from " + table + " where 0=1").getMetaData();
			}
			try {
				return m.invoke(c, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		});
	}

	public void closeConnection(String elementId) {
		SqlConnection connection = connections.remove(elementId);
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				// already closed by the database
			}
		}
	}
	public void closeConnection(String elementId, JdbcSpecific.OperationType operationType) { closeConnection(elementId); }
	public JdbcSpecific getJdbcSpecific() {
		if (jdbcSpecific == null) {
			JdbcSpecificDescription specific = JdbcSpecificFactory.getJdbcSpecificDescription(properties.getProperty("jdbcSpecific"));
			return specific == null ? DefaultJdbcSpecific.getInstance() : specific.getJdbcSpecific();
		}
		return jdbcSpecific;
	}
	public void saveConfiguration(OutputStream out) throws IOException { properties.store(out, null); }
	public void free() {
		for (String elementId : connections.keySet()) closeConnection(elementId);
	}
}
