// Stand-in for the engine's variable declaration node (older transformation language).
package org.aldetec.interpreter.ASTnode;

public class CLVFVarDeclaration extends SimpleNode {

	public String name;
	public int type;
}
