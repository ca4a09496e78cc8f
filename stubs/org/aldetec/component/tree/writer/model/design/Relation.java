// Stand-in for the engine's Relation: how a container iterates input records: input port, key, parent key and filter.
package org.aldetec.component.tree.writer.model.design;

public class Relation extends AbstractNode {

	public Relation(ContainerNode parent) {
		super(parent);
	}

	@Override
	public short getType() {
		return RELATION;
	}
}
