// Stand-in for the engine's import node (older transformation language).
package org.aldetec.interpreter.ASTnode;

public class CLVFImportSource extends SimpleNode {

	private String sourceToImport;

	public String getSourceToImport() {
		return sourceToImport;
	}
}
