// Stand-in for the engine's PostgreSqlDataWriter: the PostgreSQL bulk writer's parameters (COPY options).
package org.aldetec.component;

public class PostgreSqlDataWriter {
	public static String[] getAddingParameters() {
		return new String[] { "csv", "header", "delimiter", "null", "quote", "escape", "forceNotNull" };
	}
}
