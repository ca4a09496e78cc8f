// Stand-in for the engine's DataRecordMetadataStub: metadata read from a connection's query. No engine is present,
// so reading it fails plainly.
package org.aldetec.metadata;

import java.sql.SQLException;
import java.util.Properties;

import org.aldetec.database.IConnection;
import org.aldetec.exception.ComponentNotReadyException;

public class DataRecordMetadataStub {

	private final IConnection connection;
	private final Properties properties;

	public DataRecordMetadataStub(IConnection connection, Properties properties) {
		this.connection = connection;
		this.properties = properties;
	}

	public DataRecordMetadata createMetadata() throws ComponentNotReadyException, SQLException {
		throw new ComponentNotReadyException("No engine is present: metadata of connection '" + connection.getId()
				+ "' and query '" + properties.getProperty("sqlQuery") + "' can't be read.");
	}
}
