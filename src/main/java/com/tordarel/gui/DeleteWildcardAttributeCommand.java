/*
 * Undoable editor command that detaches a wildcard attribute from its container node and, on undo,
 * reattaches it to that same container.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.Command;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.WildcardAttribute;

public class DeleteWildcardAttributeCommand extends Command {
	
	protected ContainerNode parent;
	protected WildcardAttribute attribute;

	public DeleteWildcardAttributeCommand(WildcardAttribute toRemove) {
		this.attribute = toRemove;
	}
	
	@Override
	public void execute() {
		// The parent is captured when execute runs, so undo restores the container the attribute
		// had at the moment of deletion.
		parent=attribute.getParent();
		parent.setWildcardAttribute(null);
		attribute.setParent(null);
	}
	@Override
	public void undo() {
		attribute.setParent(parent);
		parent.setWildcardAttribute(attribute);
	}
}
