// Stand-in for the engine's CollectionNode: a container of the mapping that writes no element of its own, only its children per input record.
package org.aldetec.component.tree.writer.model.design;

public class CollectionNode extends ContainerNode {

	public CollectionNode(ContainerNode parent) {
		super(parent);
	}

	@Override
	public short getType() {
		return COLLECTION;
	}
}
