// Stand-in for the engine's Attribute: an attribute of a mapping element (name and value).
package org.aldetec.component.tree.writer.model.design;

public class Attribute extends AbstractNode {

	public Attribute(ContainerNode parent) {
		super(parent);
	}

	@Override
	public short getType() {
		return ATTRIBUTE;
	}
}
