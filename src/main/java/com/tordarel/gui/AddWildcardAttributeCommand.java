/*
 * Execute links the attribute to the container in both directions, setting the attribute's parent
 * before filling the container's slot, and undo clears both links in reverse order.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.Command;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.WildcardAttribute;

/**
 * Sets the wildcard attribute of a container; undo removes it again.
 */
public class AddWildcardAttributeCommand extends Command {

	protected ContainerNode parent;
	protected WildcardAttribute attribute;

	public AddWildcardAttributeCommand(ContainerNode parent, WildcardAttribute attribute) {
		// The same pair is kept after undo, so a redo links these exact objects again.
		this.parent = parent;
		this.attribute = attribute;
	}

	@Override
	public void execute() {
		attribute.setParent(parent);
		parent.setWildcardAttribute(attribute);
	}

	@Override
	public void undo() {
		parent.setWildcardAttribute(null);
		attribute.setParent(null);
	}

}
