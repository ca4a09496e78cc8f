// Stand-in for the engine's DataRecordMetadataStub: metadata read from a connection's query: the query is prepared over the
// database connection's JDBC connection and its result columns are converted with SQLUtil.dbMetadata2jetel.
package org.aldetec.metadata;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

import org.aldetec.connection.jdbc.SQLUtil;
import org.aldetec.database.IConnection;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.database.sql.JdbcSpecific;
import org.aldetec.database.sql.SqlConnection;
import org.aldetec.exception.AldetecException;
import org.aldetec.exception.ComponentNotReadyException;

public class DataRecordMetadataStub {

	private final IConnection connection;
	private final Properties properties;

	public DataRecordMetadataStub(IConnection connection, Properties properties) {
		this.connection = connection;
		this.properties = properties;
	}

	public DataRecordMetadata createMetadata() throws ComponentNotReadyException, SQLException {
		String query = properties.getProperty("sqlQuery");
		if (!(connection instanceof DBConnection)) {
			throw new ComponentNotReadyException("Connection '" + connection.getId() + "' is not a database connection: metadata of query '" + query + "' can't be read.");
		}
		DBConnection db = (DBConnection) connection;
		String userId = "metadata-" + System.identityHashCode(this);
		try (PreparedStatement statement = db.getConnection(userId, JdbcSpecific.OperationType.READ).prepareStatement(query)) {
			ResultSetMetaData columns = statement.getMetaData();
			if (columns == null) throw new SQLException("Query '" + query + "' gives no result columns.");
			return SQLUtil.dbMetadata2jetel(columns, db.getJdbcSpecific(), false);
		} catch (AldetecException e) {
			throw new ComponentNotReadyException(e.getMessage(), e);
		} finally {
			db.closeConnection(userId, JdbcSpecific.OperationType.READ);
		}
	}
}
