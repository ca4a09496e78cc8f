// Stand-in for the engine's CTL import node.
package org.aldetec.ctl.ASTnode;

public class CLVFImportSource extends SimpleNode {

	private String sourceToImport;

	public String getSourceToImport() {
		return sourceToImport;
	}
}
