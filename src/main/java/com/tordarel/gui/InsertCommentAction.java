/*
 * Builds a single insert command for a new empty comment and runs it on the command stack, then
 * notifies the listener. The target container, the sibling and the side come from the base
 * action's selection and drop position.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.Comment;

/**
 * Inserts an empty comment at the position given by the selection and the drop position.
 */
public class InsertCommentAction extends SelectionAction2 {

	public InsertCommentAction(ModelListener listener, ISelectionProvider selectionProvider, CommandStack commandStack, DropPosition targetPosition) {
		super(listener, selectionProvider, commandStack, targetPosition);
	}

	@Override
	public void run() {
		AbstractNode selection = getSelectedNode();
		// isNotBefore tells InsertNodeCommand to place the comment after the sibling rather than
		// before it.
		commandStack.execute(new InsertNodeCommand(getTargetContainer(selection), new Comment(null), getTargetSibling(selection), isNotBefore()));
		listener.onChange();
	}

}
