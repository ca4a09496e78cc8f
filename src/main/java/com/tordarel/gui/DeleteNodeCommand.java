/*
 * A GEF command that removes a node from its parent. execute records the parent and the child
 * index so that undo can reinsert the node at the same position.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.Command;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.ContainerNode;

public class DeleteNodeCommand extends Command {

	protected ContainerNode parentNode;
	protected AbstractNode node;
	protected int childIndex;
	
	public DeleteNodeCommand(AbstractNode toRemove) {
		this.node = toRemove;
	}
	
	@Override
	public void execute() {
		parentNode = node.getParent();
		// The index is captured before the removal, because afterwards the node is no longer among
		// the children.
		childIndex = parentNode.getChildren().indexOf(node);
		parentNode.removeChild(childIndex);
		node.setParent(null);
	}
	
	@Override
	public void undo() {
		node.setParent(parentNode);
		parentNode.addChild(childIndex, node);
	}
	
}
