// Stand-in for the engine's CTL syntax tree node with children; no parser builds any, since no engine is present.
package org.aldetec.ctl.ASTnode;

import java.util.ArrayList;
import java.util.List;

public class SimpleNode implements Node {

	protected final List<Node> children = new ArrayList<Node>();
	protected int line;

	public Node jjtGetChild(int i) {
		return children.get(i);
	}

	public int jjtGetNumChildren() {
		return children.size();
	}

	public int getLine() {
		return line;
	}
}
