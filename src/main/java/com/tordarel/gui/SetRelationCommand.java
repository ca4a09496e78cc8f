/*
 * A GEF command that links a relation and a container node in both directions; undo clears both
 * links by setting them to null.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.Command;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.Relation;

public class SetRelationCommand extends Command {

	private ContainerNode parentNode;
	private Relation relation;

	public SetRelationCommand(ContainerNode parent, Relation relation) {
		this.parentNode = parent;
		this.relation = relation;
	}
	
	@Override
	public void undo() {
		relation.setParent(null);
		parentNode.setRelation(null);
	}
	
	@Override
	public void execute() {
		// Both sides are set, so the relation and the node each refer to the other.
		relation.setParent(parentNode);
		parentNode.setRelation(relation);
	}

}
