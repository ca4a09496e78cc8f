// Stand-in for the engine's DB2DataWriter: the DB2 bulk writer's parameters (LOAD modifiers).
package org.aldetec.component;

public class DB2DataWriter {
	public static String[] getAddingParameters() {
		return new String[] { "anyOrder", "generatedIgnore", "identityIgnore", "noCharDel", "charDel", "colDel", "decPt", "dateFormat", "timestampFormat", "warningCount" };
	}
}
