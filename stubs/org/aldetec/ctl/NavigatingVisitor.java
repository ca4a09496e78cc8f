// Stand-in for the engine's CTL syntax tree visitor: visits every node below the root.
package org.aldetec.ctl;

import org.aldetec.ctl.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.ctl.ASTnode.CLVFStartExpression;
import org.aldetec.ctl.ASTnode.Node;

public class NavigatingVisitor {

	public Object visit(CLVFStart node, Object data) {
		return visitChildren(node, data);
	}

	public Object visit(CLVFStartExpression node, Object data) {
		return visitChildren(node, data);
	}

	public Object visit(CLVFFunctionDeclaration node, Object data) {
		return visitChildren(node, data);
	}

	private Object visitChildren(Node node, Object data) {
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			Node child = node.jjtGetChild(i);
			if (child instanceof CLVFFunctionDeclaration) visit((CLVFFunctionDeclaration) child, data);
			else visitChildren(child, data);
		}
		return data;
	}
}
