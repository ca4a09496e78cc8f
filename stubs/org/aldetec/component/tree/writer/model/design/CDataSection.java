// Stand-in for the engine's CDataSection: a CDATA section of a mapping element.
package org.aldetec.component.tree.writer.model.design;

public class CDataSection extends AbstractNode {

	public CDataSection(ContainerNode parent) {
		super(parent);
	}

	@Override
	public short getType() {
		return CDATA;
	}
}
