/*
 * Undoable editor command that inserts an attribute into a container node, placed relative to an
 * existing node. The index computed in execute is stored and reused by undo, so undo must follow a
 * matching execute.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.Command;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.Attribute;
import org.aldetec.component.tree.writer.model.design.ContainerNode;

public class AddAttributeCommand extends Command {
	private ContainerNode parent;
	private Attribute attribute;
	private int index;
	private AbstractNode relativeTo;
	private boolean after;

	public AddAttributeCommand(ContainerNode parent, Attribute attribute, AbstractNode relativeTo, boolean after) {
		super();
		this.parent = parent;
		this.attribute = attribute;
		this.relativeTo = relativeTo;
		this.after = after;
	}

	@Override
	public void undo() {
		attribute.setParent(null);
		parent.removeAttribute(index);
	}

	@Override
	public void execute() {
		if (relativeTo != null) {
			// A relativeTo missing from the list inserts at the front. Otherwise the attribute
			// goes before it, or after it when after is set: relativeTo at position 2 with after
			// true gives index 3.
			index = parent.getAttributes().indexOf(relativeTo);
			if (index == -1)
				index = 0;
			else
				if (after)
					index++;
		}
		attribute.setParent(parent);
		parent.addAttribute(index, attribute);
	}
}
