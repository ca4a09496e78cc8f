// Stand-in for the engine's CTL variable declaration node.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.data.TLType;

public class CLVFVariableDeclaration extends SimpleNode {

	private String name;
	private TLType type;

	public String getName() {
		return name;
	}

	public TLType getType() {
		return type;
	}
}
