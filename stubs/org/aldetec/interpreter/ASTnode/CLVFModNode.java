// Stand-in for the engine's CLVFModNode (older transformation language): an arithmetic operation of its two children.
package org.aldetec.interpreter.ASTnode;

public class CLVFModNode extends SimpleNode {
}
