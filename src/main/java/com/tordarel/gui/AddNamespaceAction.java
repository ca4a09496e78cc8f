/*
 * Adds a new namespace to the object node that contains or receives the current selection. The
 * namespace is named "prefix" followed by that node's current namespace count, so a node with two
 * namespaces gets "prefix2". The addition runs as an undoable command on the shared command stack,
 * and then the model listener is told of the change.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.Namespace;
import org.aldetec.component.tree.writer.model.design.ObjectNode;

public class AddNamespaceAction extends SelectionAction2 {

	public AddNamespaceAction(ModelListener listener, ISelectionProvider selectionProvider,
			CommandStack commandStack, DropPosition position) {
		super(listener, selectionProvider, commandStack, position);
	}

	@Override
	public void run() {
		AbstractNode selection = getSelectedNode();
		// The cast assumes the target container is an ObjectNode; any other container type throws
		// ClassCastException.
		ObjectNode parent = (ObjectNode) getTargetContainer(selection);
		Namespace namespace = new Namespace(null);
		namespace.setProperty(MappingProperty.NAME, ("prefix" + parent.getNamespaces().size()));
		
		AddNamespaceCommand command = new AddNamespaceCommand(parent, namespace, 
				getTargetSibling(selection), isNotBefore());
		commandStack.execute(command);
		listener.onChange();
	}

}
