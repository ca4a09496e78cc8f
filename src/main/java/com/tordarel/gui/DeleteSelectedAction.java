/*
 * Turns each selected mapping element into its own delete or remove command and runs them all as
 * one compound command. As a result, a single undo restores the whole selection, and the model
 * listener is notified afterwards.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.Attribute;
import org.aldetec.component.tree.writer.model.design.Namespace;
import org.aldetec.component.tree.writer.model.design.Relation;
import org.aldetec.component.tree.writer.model.design.WildcardAttribute;

/**
 * Removes the selected mapping nodes in one undoable command.
 */
public class DeleteSelectedAction extends SelectionAction2 {

	public DeleteSelectedAction(ModelListener listener, ISelectionProvider selectionProvider, CommandStack commandStack) {
		super(listener, selectionProvider, commandStack);
	}

	@Override
	public void run() {
		CompoundCommand compound = new CompoundCommand();
		// The specific types are tested before AbstractNode, so an element that is also an
		// AbstractNode gets its own command instead of DeleteNodeCommand; selected objects of any
		// other type are skipped.
		for (Object selected : getSelection().toList()) {
			if (selected instanceof Attribute) {
				compound.add(new RemoveAttributeCommand((Attribute) selected));
			} else if (selected instanceof WildcardAttribute) {
				compound.add(new DeleteWildcardAttributeCommand((WildcardAttribute) selected));
			} else if (selected instanceof Namespace) {
				compound.add(new RemoveNamespaceCommand((Namespace) selected));
			} else if (selected instanceof Relation) {
				compound.add(new DeleteRelationCommand((Relation) selected));
			} else if (selected instanceof AbstractNode) {
				compound.add(new DeleteNodeCommand((AbstractNode) selected));
			}
		}
		// Executing through the command stack is what makes the deletion undoable; the listener is
		// called afterwards so views refresh on the changed model.
		commandStack.execute(compound);
		listener.onChange();
	}

}
