/*
 * Undoable insertion of a child node into a container, placed before or after a reference sibling.
 * execute computes the index and keeps it in a field, and undo removes at that same index, so the
 * parent's child list must not change between an execute and its undo.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.Command;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.ContainerNode;

public class InsertNodeCommand extends Command {
	private ContainerNode parent;
	private AbstractNode child;
	private AbstractNode relativeTo;
	private boolean after;
	private int index;
	
	public InsertNodeCommand(ContainerNode parent, AbstractNode child, AbstractNode relativeTo, boolean after) {
		this.parent = parent;
		this.child = child;
		this.relativeTo = relativeTo;
		this.after = after;
	}
	
	@Override
	public void undo() {
		child.setParent((ContainerNode)null);
		parent.removeChild(index);
	}
	
	@Override
	public void execute() {
		if(relativeTo != null) {
			// Example: with children [A, B, C] and relativeTo B, after=true gives index 2, between
			// B and C, and after=false gives 1. A reference that is not in the list inserts at the
			// front.
			index = parent.getChildren().indexOf(relativeTo);
			if (index == -1) {
				index = 0;
			} else {
				if (after) {
					index++;
				}
			}
		}
		child.setParent(parent);
		parent.addChild(index, child);
	}
}
