// Stand-in for the engine's syntax tree node of the older transformation language.
package org.aldetec.interpreter.ASTnode;

public interface Node {

	Node jjtGetChild(int i);

	int jjtGetNumChildren();
}
