// Stand-in for the engine's CLVFMulNode (older transformation language): an arithmetic operation of its two children.
package org.aldetec.interpreter.ASTnode;

public class CLVFMulNode extends SimpleNode {
}
