// Stand-in for the engine's IncrementalKeyType: how an incremental key's next value is taken from the read records.
package org.aldetec.connection.jdbc;

public enum IncrementalKeyType {
	FIRST, LAST, MAX, MIN;

	public static String getKeyTypePattern() {
		StringBuilder sb = new StringBuilder();
		for (IncrementalKeyType t : values()) sb.append(sb.length() > 0 ? "|" : "").append(t.name());
		return sb.toString();
	}
}
