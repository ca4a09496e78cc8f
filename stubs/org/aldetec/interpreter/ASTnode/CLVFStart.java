// Stand-in for the engine's root node of a transformation in the older language.
package org.aldetec.interpreter.ASTnode;

public class CLVFStart extends SimpleNode {

	/** Prepares the tree for execution: nothing to prepare without an engine. */
	public void init() {
	}
}
