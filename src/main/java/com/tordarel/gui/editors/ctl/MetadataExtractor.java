// Reads the record metadata of the SQL query given in the properties ("sqlQuery") from the database,
// running the query in its validation form and converting the result set metadata.
package com.tordarel.gui.editors.ctl;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.aldetec.connection.jdbc.SQLUtil;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.database.sql.JdbcSpecific;
import org.aldetec.database.sql.QueryType;
import org.aldetec.database.sql.SqlConnection;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Run through a progress service, then read getMetadata, which stays null until a run succeeds.
 */
public class MetadataExtractor implements IRunnableWithProgress {

	private final DBConnection connection;
	private final Properties props;
	private DataRecordMetadata metadata;

	public MetadataExtractor(DBConnection connection, Properties props) {
		this.connection = connection;
		this.props = props;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// A fresh key per run, given with the same operation type to closeConnection in the
		// finally block, so the release pairs with this acquisition.
		String id = UUID.randomUUID().toString();
		Statement st = null;
		ResultSet rs = null;
		try {
			SqlConnection con = connection.getConnection(id, JdbcSpecific.OperationType.READ);
			String query = props.getProperty("sqlQuery");
			st = con.createStatement();
			// Only the result set's metadata is read; no rows are fetched.
			rs = st.executeQuery(con.getJdbcSpecific().getValidateQuery(query, QueryType.fromSqlQuery(query), true));
			metadata = SQLUtil.dbMetadata2jetel(rs.getMetaData(), con.getJdbcSpecific(), false);
		} catch (Exception e) {
			// Any failure, such as a query error or a missing connection, leaves metadata
			// unchanged and is wrapped in the checked exception the runnable contract allows.
			throw new InvocationTargetException(e, e.getMessage());
		} finally {
			// The result set and statement are closed before the connection is released, even when
			// creating them failed and they are still null.
			SQLUtil.closeConnection(rs, st, null);
			connection.closeConnection(id, JdbcSpecific.OperationType.READ);
		}
	}

	public DataRecordMetadata getMetadata() {
		return metadata;
	}
}
