// Stand-in for the engine's Comment: a comment in the mapping, written to the output if its write property says so.
package org.aldetec.component.tree.writer.model.design;

public class Comment extends AbstractNode {

	public Comment(ContainerNode parent) {
		super(parent);
	}

	@Override
	public short getType() {
		return COMMENT;
	}
}
