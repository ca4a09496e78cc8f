/*
 * Removes a namespace and keeps its parent and index from execute, so undo can put it back where
 * it was; execute must run before undo.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.Command;
import org.aldetec.component.tree.writer.model.design.Namespace;
import org.aldetec.component.tree.writer.model.design.ObjectNode;

/**
 * Removes a namespace from its element; undo puts it back at the same position.
 */
public class RemoveNamespaceCommand extends Command {

	protected ObjectNode parent;
	protected Namespace namespace;
	protected int index;

	public RemoveNamespaceCommand(Namespace toRemove) {
		namespace = toRemove;
	}

	@Override
	public void execute() {
		// The index is stored before the removal, since removing shifts the later namespaces and
		// the position could not be found afterwards.
		parent = (ObjectNode) namespace.getParent();
		index = parent.getNamespaces().indexOf(namespace);
		parent.removeNamespace(index);
		namespace.setParent(null);
	}

	@Override
	public void undo() {
		namespace.setParent(parent);
		parent.addNamespace(index, namespace);
	}

}
