// Stand-in for the engine's DBConnection: a database connection of a graph: hands out java.sql connections by user id.
package org.aldetec.database.sql;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;

import org.aldetec.database.IConnection;
import org.aldetec.exception.AldetecException;

public interface DBConnection extends IConnection {
	enum TransactionIsolation {
		TRANSACTION_NONE(Connection.TRANSACTION_NONE), READ_UNCOMMITTED(Connection.TRANSACTION_READ_UNCOMMITTED), READ_COMMITTED(Connection.TRANSACTION_READ_COMMITTED),
		REPEATABLE_READ(Connection.TRANSACTION_REPEATABLE_READ), SERIALIZABLE(Connection.TRANSACTION_SERIALIZABLE);

		private final int code;
		TransactionIsolation(int code) { this.code = code; }
		public int getCode() { return code; }
		public static TransactionIsolation fromCode(int code) {
			for (TransactionIsolation t : values()) if (t.code == code) return t;
			return null;
		}
	}
	enum Holdability {
		HOLD_CURSORS(ResultSet.HOLD_CURSORS_OVER_COMMIT), CLOSE_CURSORS(ResultSet.CLOSE_CURSORS_AT_COMMIT);

		private final int code;
		Holdability(int code) { this.code = code; }
		public int getCode() { return code; }
		public static Holdability fromCode(int code) {
			for (Holdability h : values()) if (h.code == code) return h;
			return null;
		}
	}

	SqlConnection getConnection(String elementId) throws AldetecException;
	SqlConnection getConnection(String elementId, JdbcSpecific.OperationType operationType) throws AldetecException;
	void closeConnection(String elementId);
	void closeConnection(String elementId, JdbcSpecific.OperationType operationType);
	JdbcSpecific getJdbcSpecific();
	/** Writes the connection settings as properties. */
	void saveConfiguration(OutputStream out) throws IOException;
}
