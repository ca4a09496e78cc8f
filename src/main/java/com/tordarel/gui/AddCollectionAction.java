/*
 * Inserts a new collection node into the target container derived from the selected node, beside
 * the chosen sibling and on the side set by the drop position, by running an insert command on the
 * shared command stack and then notifying the model listener.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.CollectionNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;

public class AddCollectionAction extends AddChildElementAction {

	public AddCollectionAction(ModelListener listener, ISelectionProvider selectionProvider, CommandStack commandStack, DropPosition targetPosition) {
		super(listener, selectionProvider, commandStack, targetPosition);
	}
	
	@Override
	public void run() {
		
		AbstractNode element = getSelectedNode();
		CollectionNode toAdd = new CollectionNode(null);
		// The name is "collection" plus the container's child count taken before the insert, so a
		// container with 3 children gets "collection3".
		toAdd.setProperty(MappingProperty.NAME, "collection" + getTargetContainer(element).getChildren().size()); 
		InsertNodeCommand addElementCommand = new InsertNodeCommand(getTargetContainer(element), toAdd, getTargetSibling(element), isNotBefore());
		
		commandStack.execute(addElementCommand);
		listener.onChange();
	}

}
