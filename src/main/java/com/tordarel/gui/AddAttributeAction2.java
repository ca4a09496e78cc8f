package com.tordarel.gui;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.Attribute;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.ObjectNode;

/**
 * Inserts a new attribute. The position of insertion is determined from the selection given via the target position
 * enum and the selection provider. The name is set to a default value derived from the parent's attribute count.
 */
public class AddAttributeAction2 extends SelectionAction2 {

	public AddAttributeAction2(ModelListener listener, ISelectionProvider selectionProvider, CommandStack commandStack, DropPosition targetPosition) {
		super(listener, selectionProvider, commandStack, targetPosition);
	}

	@Override
	public void run() {
		AbstractNode selection = getSelectedNode();
		// The target container must be an ObjectNode, otherwise the cast throws.
		ObjectNode parent = (ObjectNode) getTargetContainer(selection);
		Attribute toAdd = new Attribute(null);
		// The default name comes from the current count, e.g. a parent with 2 attributes gets
		// "attribute2".
		toAdd.setProperty(MappingProperty.NAME, "attribute" + parent.getAttributes().size());

		AddAttributeCommand addAttributeCommand = new AddAttributeCommand(parent, toAdd, getTargetSibling(selection), isNotBefore());
		// Runs through the command stack so the insertion can be undone.
		commandStack.execute(addAttributeCommand);
		
		// Listeners are notified only after the command has run.
		listener.onChange();
	}

}
