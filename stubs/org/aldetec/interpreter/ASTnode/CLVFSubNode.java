// Stand-in for the engine's CLVFSubNode (older transformation language): an arithmetic operation of its two children.
package org.aldetec.interpreter.ASTnode;

public class CLVFSubNode extends SimpleNode {
}
