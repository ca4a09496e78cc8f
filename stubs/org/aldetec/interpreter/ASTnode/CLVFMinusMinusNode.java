// Stand-in for the engine's CLVFMinusMinusNode (older transformation language): an increment or decrement of its child, before or after use.
package org.aldetec.interpreter.ASTnode;

public class CLVFMinusMinusNode extends SimpleNode {

	public boolean prefix;
}
