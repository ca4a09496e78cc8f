// Stand-in for the engine's MysqlDataWriter: the MySQL bulk writer's parameters (LOAD DATA options).
package org.aldetec.component;

public class MysqlDataWriter {
	public static String[] getAddingParameters() {
		return new String[] { "local", "lockTables", "ignoreRows", "fieldsEnclosedBy", "fieldsEscapedBy", "recordDelimiter", "fieldDelimiter", "columnNames" };
	}
}
