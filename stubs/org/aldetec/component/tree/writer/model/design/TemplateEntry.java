// Stand-in for the engine's TemplateEntry: a named template: a subtree of the mapping that other parts can reuse.
package org.aldetec.component.tree.writer.model.design;

public class TemplateEntry extends ContainerNode {

	public TemplateEntry(ContainerNode parent) {
		super(parent);
	}

	@Override
	public short getType() {
		return TEMPLATE_ENTRY;
	}
}
