// Stand-in for the engine's QueryType: the kind of an SQL statement, told by its first word.
package org.aldetec.database.sql;

public enum QueryType {
	SELECT, INSERT, UPDATE, DELETE, UNKNOWN;

	public static QueryType fromSqlQuery(String query) {
		String word = query.trim().split("\\s+", 2)[0].toUpperCase();
		for (QueryType t : values()) {
			if (t.name().equals(word)) return t;
		}
		return UNKNOWN;
	}
}
