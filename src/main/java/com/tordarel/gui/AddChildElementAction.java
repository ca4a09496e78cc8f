/*
 * Action that inserts a new, unnamed-type ObjectNode at the drop position relative to the selected
 * node, running the insertion through the command stack and then notifying the model listener.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.ObjectNode;

/**
 * Adds new child element at the selected node.
 *
 */
public class AddChildElementAction extends SelectionAction2 {

	public AddChildElementAction(ModelListener listener, ISelectionProvider selectionProvider, CommandStack commandStack, DropPosition targetPosition) {
		super(listener,selectionProvider, commandStack, targetPosition);
	}

	@Override
	public void run() {
    	AbstractNode element=getSelectedNode();
    	final ObjectNode toAdd = new ObjectNode(null);
    	// The name is "element" plus the container's child count before insertion; a container
    	// with three children gives "element3".
    	toAdd.setProperty(MappingProperty.NAME, "element"+getTargetContainer(element).getChildren().size());
    	InsertNodeCommand addElementCommand = new InsertNodeCommand(getTargetContainer(element),toAdd,getTargetSibling(element),isNotBefore());
    	commandStack.execute(addElementCommand);
    	// Fired only after the command has run, so listeners see the inserted node.
    	listener.onChange();
	}
    
}
