// Stand-in for the engine's CLVFAddNode (older transformation language): an arithmetic operation of its two children.
package org.aldetec.interpreter.ASTnode;

public class CLVFAddNode extends SimpleNode {
}
