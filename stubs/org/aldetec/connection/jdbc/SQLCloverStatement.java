// Stand-in for the engine's SQLCloverStatement: an SQL statement of a DB component: record fields written as $name become parameters.
package org.aldetec.connection.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldetec.data.DataRecord;
import org.aldetec.database.sql.QueryType;
import org.aldetec.database.sql.SqlConnection;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.metadata.DataRecordMetadata;

public class SQLCloverStatement {
	private static final Pattern FIELD = Pattern.compile("\\$[A-Za-z_]\\w*");
	private static final Pattern TABLE = Pattern.compile("(?i)^\\s*(?:insert\\s+into|update|delete\\s+from)\\s+([\\w.\"`]+)");
	private final SqlConnection connection;
	private final String sqlQuery;
	private final DataRecord record;
	private String query;
	private QueryType queryType;
	private SQLIncremental incremental;
	private PreparedStatement statement;

	public SQLCloverStatement(SqlConnection connection, String sqlQuery, DataRecord record) {
		this.connection = connection;
		this.sqlQuery = sqlQuery;
		this.record = record;
	}
	public void setIncremental(SQLIncremental incremental) { this.incremental = incremental; }
	public void init() throws ComponentNotReadyException {
		query = FIELD.matcher(sqlQuery).replaceAll("?");
		queryType = QueryType.fromSqlQuery(query);
	}
	public String getQuery() { return query; }
	public QueryType getQueryType() { return queryType; }
	public String getTableName() {
		Matcher m = TABLE.matcher(sqlQuery);
		return m.find() ? m.group(1) : null;
	}
	public ConfigurationStatus checkConfig(ConfigurationStatus status, DataRecordMetadata outMetadata, Object node) { return status; }
	/** Has the database prepare the statement and describe its result, so syntax and names are checked. */
	public void executeValidate(boolean optimizeSelectQuery) throws SQLException {
		close();
		statement = connection.prepareStatement(queryType == QueryType.SELECT ? connection.getJdbcSpecific().getValidateQuery(query, queryType, optimizeSelectQuery) : query);
		statement.getParameterMetaData();
		if (queryType == QueryType.SELECT) statement.getMetaData();
	}
	public void close() throws SQLException {
		if (statement != null) statement.close();
		statement = null;
	}
}
