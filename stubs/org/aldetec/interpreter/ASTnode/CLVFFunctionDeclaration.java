// Stand-in for the engine's function declaration node (older transformation language); varNames starts with the parameters.
package org.aldetec.interpreter.ASTnode;

public class CLVFFunctionDeclaration extends SimpleNode {

	public String name;
	public int numParams;
	public String[] varNames;
	public int[] varTypes;
}
