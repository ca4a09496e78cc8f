// Stand-in for the engine's CLVFDivNode (older transformation language): an arithmetic operation of its two children.
package org.aldetec.interpreter.ASTnode;

public class CLVFDivNode extends SimpleNode {
}
