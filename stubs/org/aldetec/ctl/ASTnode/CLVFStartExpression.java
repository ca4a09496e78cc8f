// Stand-in for the engine's root node of a CTL expression.
package org.aldetec.ctl.ASTnode;

public class CLVFStartExpression extends SimpleNode {
}
