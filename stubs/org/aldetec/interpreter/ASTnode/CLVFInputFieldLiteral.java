// Stand-in for the engine's input field reference node (older transformation language).
package org.aldetec.interpreter.ASTnode;

public class CLVFInputFieldLiteral extends SimpleNode {

	public int recordNo, fieldNo;
}
