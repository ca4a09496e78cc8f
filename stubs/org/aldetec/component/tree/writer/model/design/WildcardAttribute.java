// Stand-in for the engine's WildcardAttribute: attributes written for all input fields its include/exclude patterns select.
package org.aldetec.component.tree.writer.model.design;

public class WildcardAttribute extends AbstractNode {

	public WildcardAttribute(ContainerNode parent) {
		super(parent);
	}

	@Override
	public short getType() {
		return WILDCARD_ATTRIBUTE;
	}
}
