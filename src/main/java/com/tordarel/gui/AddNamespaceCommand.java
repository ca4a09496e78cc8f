/*
 * Inserts a namespace into a parent object node as an undoable editor command, before or after a
 * sibling node. execute computes the position and links both sides; undo unlinks by that stored
 * position, so undo depends on a prior execute.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.Command;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.Namespace;
import org.aldetec.component.tree.writer.model.design.ObjectNode;

public class AddNamespaceCommand extends Command {
	private ObjectNode parent;
	private Namespace namespace;
	private AbstractNode relativeTo;
	private boolean after;
	/**
	 * Set by execute and reused by undo; with no reference node it keeps its previous value, which
	 * is 0 on the first execute.
	 */
	private int insertIndex;
	
	
	public AddNamespaceCommand(ObjectNode parent, Namespace namespace, AbstractNode relativeTo, boolean after) {
		this.parent = parent;
		this.namespace = namespace;
		this.relativeTo = relativeTo;
		this.after = after;
	}
	
	@Override
	public void undo() {
		namespace.setParent(null);
		parent.removeNamespace(insertIndex);
	}
	
	@Override
	public void execute() {
		if (relativeTo != null) {
			// Example: namespaces [A, B, C] with relativeTo B and after true gives index 1, raised
			// to 2, so the new namespace lands between B and C; a reference node not in the list
			// puts it first.
			insertIndex = parent.getNamespaces().indexOf(relativeTo);
			if (insertIndex == -1) {
				insertIndex = 0;
			} else if (after) {
				insertIndex++;
			}
		} 
		namespace.setParent(parent);
		parent.addNamespace(insertIndex, namespace);
	}
}
