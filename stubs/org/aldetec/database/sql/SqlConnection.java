// Stand-in for the engine's SqlConnection: a java.sql connection with the database specific and schema browsing added.
package org.aldetec.database.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

public interface SqlConnection extends Connection {
	JdbcSpecific getJdbcSpecific();
	List<String> getSchemas() throws SQLException;
	ResultSet getTables(String schema) throws SQLException;
	ResultSetMetaData getColumns(String schema, String owner, String table) throws SQLException;
}
