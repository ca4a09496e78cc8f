// Stand-in for the engine's literal node (older transformation language).
package org.aldetec.interpreter.ASTnode;

public class CLVFLiteral extends SimpleNode {

	public Object value;
}
