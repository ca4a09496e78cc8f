// Stand-in for the engine's syntax tree node (older transformation language) with children; no parser builds any, since no engine is present.
package org.aldetec.interpreter.ASTnode;

import java.util.ArrayList;
import java.util.List;

public class SimpleNode implements Node {

	protected final List<Node> children = new ArrayList<Node>();
	protected int lineNumber;

	public Node jjtGetChild(int i) {
		return children.get(i);
	}

	public int jjtGetNumChildren() {
		return children.size();
	}

	public int getLineNumber() {
		return lineNumber;
	}
}
