// Stand-in for the engine's WildcardNode: elements written for all input fields its include/exclude patterns select.
package org.aldetec.component.tree.writer.model.design;

public class WildcardNode extends AbstractNode {

	public WildcardNode(ContainerNode parent) {
		super(parent);
	}

	@Override
	public short getType() {
		return WILDCARD_ELEMENT;
	}
}
