/*
 * Inserts a new CDataSection at the container, sibling and before/after position that
 * SelectionAction2 derives from the selected node, then notifies the model listener.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.CDataSection;

public class InsertCDataAction extends SelectionAction2 {

	public InsertCDataAction(ModelListener listener, ISelectionProvider selectionProvider, CommandStack commandStack, DropPosition targetPosition) {
		super(listener, selectionProvider, commandStack, targetPosition);
	}

	@Override
	public void run() {
		AbstractNode selection = getSelectedNode();
		InsertNodeCommand command = new InsertNodeCommand(getTargetContainer(selection), new CDataSection(null), getTargetSibling(selection), isNotBefore());
		// The insertion runs through the GEF command stack, so it can be undone; onChange is
		// called only after the command has changed the model.
		commandStack.execute(command);
		listener.onChange();
	}
	
}
