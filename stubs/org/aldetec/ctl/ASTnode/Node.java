// Stand-in for the engine's CTL syntax tree node.
package org.aldetec.ctl.ASTnode;

public interface Node {

	Node jjtGetChild(int i);

	int jjtGetNumChildren();
}
