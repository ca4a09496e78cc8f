/*
 * Undoable command that detaches a relation from its parent container node and reattaches it on
 * undo.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.Command;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.Relation;

/**
 * Command for deleting an element relation
 * 
 */
public class DeleteRelationCommand extends Command {
	
	protected ContainerNode parentNode;
	protected Relation relation;
	
	/**
	 * Constructor.
	 * 
	 * @param toRemove
	 */
	public DeleteRelationCommand(Relation toRemove) {
		this.relation = toRemove;
	}
	
	
	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	@Override
	public void execute() {
		// The parent is saved here, not in the constructor, so undo restores the parent the
		// relation had when it was deleted.
		parentNode = relation.getParent();
		parentNode.setRelation(null);
		relation.setParent(null);
    }
	
	/**
	 * @see org.eclipse.gef.commands.Command#undo()
	 */
	@Override
	public void undo() {
		relation.setParent(parentNode);
		parentNode.setRelation(relation);
	}
	
}
