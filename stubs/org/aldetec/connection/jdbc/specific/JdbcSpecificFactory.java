// Stand-in for the engine's JdbcSpecificFactory: the database specifics: generic, PostgreSQL, MySQL/MariaDB.
package org.aldetec.connection.jdbc.specific;

import org.aldetec.connection.jdbc.specific.impl.DefaultJdbcSpecific;
import org.aldetec.connection.jdbc.specific.impl.MySQLSpecific;
import org.aldetec.connection.jdbc.specific.impl.PostgreSpecific;

public class JdbcSpecificFactory {
	private static final JdbcSpecificDescription[] descriptions = {
		new JdbcSpecificDescription("GENERIC", "Generic", DefaultJdbcSpecific.getInstance()),
		new JdbcSpecificDescription("POSTGRE", "PostgreSQL", new PostgreSpecific()),
		new JdbcSpecificDescription("MYSQL", "MySQL / MariaDB", new MySQLSpecific())
	};

	public static JdbcSpecificDescription[] getAllJdbcSpecificDescriptions() { return descriptions.clone(); }
	public static JdbcSpecificDescription getJdbcSpecificDescription(String database) {
		for (JdbcSpecificDescription d : descriptions) {
			if (d.getDatabase().equals(database)) return d;
		}
		return null;
	}
}
