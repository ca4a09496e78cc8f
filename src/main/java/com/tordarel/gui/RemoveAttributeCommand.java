/*
 * Undoable removal of an Attribute from its parent ContainerNode. execute records the parent and
 * position at run time, not at construction, so undo can put the attribute back at that same
 * index.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.Command;
import org.aldetec.component.tree.writer.model.design.Attribute;
import org.aldetec.component.tree.writer.model.design.ContainerNode;

public class RemoveAttributeCommand extends Command {

	protected ContainerNode parent;
	protected Attribute attribute;
	protected int index;
	
	public RemoveAttributeCommand(Attribute toRemove) {
		attribute = toRemove;
	}
	
	@Override
	public void execute() {
		parent = attribute.getParent();
		index = parent.getAttributes().indexOf(attribute);
		parent.removeAttribute(index);
		attribute.setParent(null);
	}

	@Override
	public void undo() {
		attribute.setParent(parent);
		parent.addAttribute(index, attribute);
	}

}
