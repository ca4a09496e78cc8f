// Stand-in for the engine's mapping node "$port.field := expression" (older transformation language).
package org.aldetec.interpreter.ASTnode;

public class CLVFDirectMapping extends SimpleNode {

	public String fieldName;
}
