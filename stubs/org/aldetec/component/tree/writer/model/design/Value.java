// Stand-in for the engine's Value: text content of a mapping element.
package org.aldetec.component.tree.writer.model.design;

public class Value extends AbstractNode {

	public Value(ContainerNode parent) {
		super(parent);
	}

	@Override
	public short getType() {
		return VALUE;
	}
}
