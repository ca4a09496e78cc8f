/*
 * Adds an empty relation to the container picked for the current selection by running a
 * SetRelationCommand on the command stack, then notifies the model listener.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.Relation;

public class AddRelationAction extends SelectionAction2 {

	public AddRelationAction(ModelListener listener, ISelectionProvider selectionProvider,
			CommandStack commandStack,
			DropPosition position) {
		super(listener, selectionProvider, commandStack, position);
	}

	@Override
	public void run() {
		AbstractNode selection = getSelectedNode();
		ContainerNode parent = getTargetContainer(selection);

		// The relation is created with a null argument and handed to the command together with the
		// target container.
		Relation relation = new Relation(null);
		SetRelationCommand addRelationCommand = new SetRelationCommand(parent, relation);
		
		commandStack.execute(addRelationCommand);

		// The listener is told only after the command has run, so it sees the changed model.
		listener.onChange();
	}

}
