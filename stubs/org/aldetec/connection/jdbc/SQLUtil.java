// Stand-in for the engine's SQLUtil: JDBC helpers: closing, metadata from a result set's columns (a column of an unmapped SQL type
// becomes a string field marked as of unknown type, or is refused when asked), column sizes, insert statements.
package org.aldetec.connection.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.aldetec.database.sql.JdbcSpecific;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;

public class SQLUtil {
	public static void closeConnection(ResultSet resultSet, Statement statement, Connection connection) {
		for (AutoCloseable c : new AutoCloseable[] { resultSet, statement, connection }) {
			try {
				if (c != null) c.close();
			} catch (Exception e) {
				// nothing left to release
			}
		}
	}

	public static DataFieldType sqlType2jetel(int sqlType) {
		switch (sqlType) {
		case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return DataFieldType.INTEGER;
		case Types.BIGINT: return DataFieldType.LONG;
		case Types.DECIMAL: case Types.NUMERIC: return DataFieldType.DECIMAL;
		case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return DataFieldType.NUMBER;
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return DataFieldType.DATE;
		case Types.BOOLEAN: case Types.BIT: return DataFieldType.BOOLEAN;
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return DataFieldType.BYTE;
		case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR:
		case Types.CLOB: case Types.NCLOB: return DataFieldType.STRING;
		default: return null; // no field type for it (OTHER, ARRAY, STRUCT, ...)
		}
	}

	/** Record metadata with one delimited field per result column; named after the first column's table, or "_". A column of a
	 *  type sqlType2jetel does not map is refused when failIfUnknownType is set, else it becomes a string field marked unknown. */
	public static DataRecordMetadata dbMetadata2jetel(ResultSetMetaData dbMetadata, JdbcSpecific jdbcSpecific, boolean failIfUnknownType) throws SQLException {
		String table = dbMetadata.getColumnCount() > 0 ? dbMetadata.getTableName(1) : null;
		DataRecordMetadata metadata = new DataRecordMetadata(table == null || table.isEmpty() ? "_" : table, DataRecordMetadata.DELIMITED_RECORD);
		for (int i = 1; i <= dbMetadata.getColumnCount(); i++) {
			DataFieldType type = sqlType2jetel(dbMetadata.getColumnType(i));
			if (type == null && failIfUnknownType) {
				throw new SQLException("Column '" + dbMetadata.getColumnLabel(i) + "' is of type '" + dbMetadata.getColumnTypeName(i) + "', which maps to no field type.");
			}
			DataFieldMetadata field = new DataFieldMetadata(dbMetadata.getColumnLabel(i), type == null ? DataFieldType.STRING : type, i < dbMetadata.getColumnCount() ? "|" : "\n");
			field.setUnknownType(type == null);
			field.setNullable(dbMetadata.isNullable(i) != ResultSetMetaData.columnNoNulls);
			if (field.getDataType() == DataFieldType.DECIMAL) {
				field.getFieldProperties().setProperty("length", String.valueOf(dbMetadata.getPrecision(i)));
				field.getFieldProperties().setProperty("scale", String.valueOf(dbMetadata.getScale(i)));
			}
			metadata.addField(field);
		}
		return metadata;
	}

	/** Sets the "size" property of string fields to the column size the database reports for the table. */
	public static void setSizeAttributeToColumnSizeIfPossible(DataRecordMetadata metadata, ResultSetMetaData dbMetadata, JdbcSpecific jdbcSpecific, DatabaseMetaData databaseMetaData, String tableName) throws SQLException {
		try (ResultSet columns = databaseMetaData.getColumns(null, null, tableName, null)) {
			while (columns.next()) {
				DataFieldMetadata field = metadata.getField(columns.getString("COLUMN_NAME"));
				if (field != null && field.getDataType() == DataFieldType.STRING) {
					field.getFieldProperties().setProperty("size", columns.getString("COLUMN_SIZE"));
				}
			}
		}
	}

	public static String assembleInsertSQLStatement(String table, String[] dbFields, JdbcSpecific jdbcSpecific) {
		StringBuilder names = new StringBuilder(), values = new StringBuilder();
		for (String f : dbFields) {
			names.append(names.length() > 0 ? "," : "").append(f);
			values.append(values.length() > 0 ? "," : "").append('?');
		}
		return "insert into " + table + "(" + names + ") values(" + values + ")";
	}
}
