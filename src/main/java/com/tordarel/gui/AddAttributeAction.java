/*
 * Adds a new attribute to an object node picked from the current selection. run reads the selected
 * node and resolves the parent object node from its type. It names the attribute from the parent's
 * current attribute count. It then runs an AddAttributeCommand on the shared command stack, placed
 * next to the target sibling on the side isNotBefore chooses, and notifies the model listener
 * afterwards.
 */
package com.tordarel.gui;

import com.tordarel.commons.Assert;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.Attribute;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.ObjectNode;

public class AddAttributeAction extends SelectionAction2 {

	public AddAttributeAction(final ModelListener listener, final ISelectionProvider selectionProvider,
			final CommandStack commandStack, final DropPosition targetPosition) {
		super(listener, selectionProvider, commandStack, targetPosition);
	}

	@Override
	public void run() {
		// The selected type decides the parent. For attribute, element, wildcard or relation, the
		// attribute goes into the target container of the selection; for an object node, directly
		// into it.
		AbstractNode selection = getSelectedNode();
		short type = selection.getType();

		// The attribute starts without a name, which is set below once the parent is known.
		Attribute toAdd = new Attribute(null);
		AddAttributeCommand addAttributeCommand = null;
		ObjectNode parent = null;

		if (type == NodeTypes.ATTRIBUTE || type == NodeTypes.ELEMENT
				|| type == NodeTypes.WILDCARD || type == AbstractNode.RELATION) {
			parent = (ObjectNode) getTargetContainer(selection);
		} else if (type == NodeTypes.OBJECT){
			parent = (ObjectNode) selection;
		} else {
			Assert.fail("Selected item is not attribute | element | wildcard element | relation | namespace");
		}
		
		// The default name counts the parent's existing attributes, so a parent that already holds
		// 3 attributes gets "attribute3".
		toAdd.setProperty(MappingProperty.NAME, "attribute" + parent.getAttributes().size());
		addAttributeCommand = new AddAttributeCommand(parent, toAdd, getTargetSibling(selection),
				isNotBefore());
		// Running the change through the command stack, rather than editing the parent directly,
		// lets the stack record it.
		this.commandStack.execute(addAttributeCommand);
		listener.onChange();
	}

}
