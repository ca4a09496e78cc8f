// Stand-in for the engine's root node of a CTL transformation.
package org.aldetec.ctl.ASTnode;

public class CLVFStart extends SimpleNode {
}
