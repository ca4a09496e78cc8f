// Stand-in for the engine's CTL function declaration node.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.data.TLType;

public class CLVFFunctionDeclaration extends SimpleNode {

	public String name;
	private TLType[] formalParameters = new TLType[0];

	public String getName() {
		return name;
	}

	public TLType[] getFormalParameters() {
		return formalParameters;
	}

	public int getParamCount() {
		return formalParameters.length;
	}
}
