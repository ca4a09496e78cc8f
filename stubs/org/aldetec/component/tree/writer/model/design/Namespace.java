// Stand-in for the engine's Namespace: a namespace declaration of a mapping element (prefix as name, URI as value).
package org.aldetec.component.tree.writer.model.design;

public class Namespace extends AbstractNode {

	public Namespace(ContainerNode parent) {
		super(parent);
	}

	@Override
	public short getType() {
		return NAMESPACE;
	}
}
