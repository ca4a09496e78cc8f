// Stand-in for the engine's MsSqlDataWriter: the MS SQL bulk writer's parameters (bcp options).
package org.aldetec.component;

public class MsSqlDataWriter {
	public static String[] getAddingParameters() {
		return new String[] { "maxErrors", "firstRow", "lastRow", "batchSize", "keepNull", "keepIdentity", "codePage", "hints", "fieldTerminator", "rowTerminator" };
	}
}
