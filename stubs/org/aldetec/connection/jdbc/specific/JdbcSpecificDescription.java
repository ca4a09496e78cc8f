// Stand-in for the engine's JdbcSpecificDescription: a named database specific the connection settings can choose.
package org.aldetec.connection.jdbc.specific;

import org.aldetec.database.sql.JdbcSpecific;

public class JdbcSpecificDescription {
	private final String database, name;
	private final JdbcSpecific jdbcSpecific;

	public JdbcSpecificDescription(String database, String name, JdbcSpecific jdbcSpecific) {
		this.database = database;
		this.name = name;
		this.jdbcSpecific = jdbcSpecific;
	}
	public String getDatabase() { return database; }
	public String getName() { return name; }
	public String getClassName() { return jdbcSpecific.getClass().getName(); }
	public JdbcSpecific getJdbcSpecific() { return jdbcSpecific; }
}
