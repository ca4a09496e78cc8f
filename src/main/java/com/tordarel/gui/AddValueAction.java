/*
 * Inserts a new empty Value, built with a null argument, at a position worked out from the current
 * selection. It builds an InsertNodeCommand from the inherited target helpers and runs it on the
 * command stack.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.Value;

/**
 * Adds single value to parent container of selected model node.
 */
public class AddValueAction extends SelectionAction2 {

	public AddValueAction(ModelListener listener, ISelectionProvider selectionProvider, CommandStack commandStack, DropPosition targetPosition) {
		super(listener, selectionProvider, commandStack, targetPosition);
	}
	
	@Override
	public void run() {
		AbstractNode selection = getSelectedNode();
		InsertNodeCommand addValueCommand = new InsertNodeCommand(
				getTargetContainer(selection), new Value(null), getTargetSibling(selection), isNotBefore());
		commandStack.execute(addValueCommand);
		// Listeners are told only after the command stack has run the insert, so they see the
		// updated model.
		listener.onChange();
	}

}
