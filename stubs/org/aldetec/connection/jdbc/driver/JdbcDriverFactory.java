// Stand-in for the engine's JdbcDriverFactory: the JDBC drivers on the class path: PostgreSQL and MariaDB.
package org.aldetec.connection.jdbc.driver;

public class JdbcDriverFactory {
	private static final JdbcDriverDescription[] drivers = {
		new JdbcDriverDescription("POSTGRE", "PostgreSQL", "org.postgresql.Driver", "jdbc:postgresql://hostname:5432/database", "POSTGRE"),
		new JdbcDriverDescription("MARIADB", "MariaDB / MySQL", "org.mariadb.jdbc.Driver", "jdbc:mariadb://hostname:3306/database", "MYSQL")
	};

	public static JdbcDriverDescription[] getAllJdbcDriverDescriptors() { return drivers.clone(); }
	public static JdbcDriverDescription getJdbcDriverDescriptor(String database) {
		for (JdbcDriverDescription d : drivers) {
			if (d.getDatabase().equals(database)) return d;
		}
		return null;
	}
}
