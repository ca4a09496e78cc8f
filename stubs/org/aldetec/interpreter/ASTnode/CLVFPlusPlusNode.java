// Stand-in for the engine's CLVFPlusPlusNode (older transformation language): an increment or decrement of its child, before or after use.
package org.aldetec.interpreter.ASTnode;

public class CLVFPlusPlusNode extends SimpleNode {

	public boolean prefix;
}
