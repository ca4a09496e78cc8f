/*
 * Base for actions that place a node relative to the first selected tree node. targetPosition
 * decides where it goes. With CHILD or no position, the node goes inside the selection. With
 * BEFORE or AFTER, it goes into the selection's parent next to the selection. getTargetContainer
 * and getTargetSibling together give the insertion point, and isNotBefore picks which side of the
 * sibling.
 */
package com.tordarel.gui;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.ContainerNode;

public abstract class SelectionAction2 extends Action {
	
	public static enum DropPosition {
		CHILD, BEFORE, AFTER;

		public static DropPosition[] copyValues() {
			return values().clone();
		}

		public static DropPosition fromString(String s) {
			// Names must match a constant exactly, so any other string throws
			// IllegalArgumentException.
			return Enum.valueOf(DropPosition.class, s);
		}
	}
	
	protected ModelListener listener;
	
	protected ISelectionProvider selectionProvider;
	
	protected CommandStack commandStack;
	
	/**
	 * Stays null with the three-argument constructor and is then treated like CHILD.
	 */
	protected DropPosition targetPosition;
	
	public SelectionAction2(ModelListener listener, ISelectionProvider selectionProvider, CommandStack commandStack) {
		this.listener = listener;
		this.commandStack = commandStack;
		this.selectionProvider = selectionProvider;
	}
	
	public SelectionAction2(ModelListener listener, ISelectionProvider selectionProvider, CommandStack commandStack, DropPosition targetPosition) {
		this(listener, selectionProvider, commandStack);
		this.targetPosition = targetPosition;
	}
	
	protected IStructuredSelection getSelection() {
		return (IStructuredSelection) selectionProvider.getSelection();
	}
	
	protected AbstractNode getSelectedNode() {
		// The cast assumes the tree holds only AbstractNode items. An empty selection gives null.
		return (AbstractNode) getSelection().getFirstElement();
	}

	protected ContainerNode getTargetContainer(AbstractNode selection) {
		ContainerNode targetContainer;

		if (targetPosition == null || targetPosition == DropPosition.CHILD) {
			// only node types ELEMENT and ROOT can contain child nodes
			if (selection.getType() == AbstractNode.ELEMENT || selection.getType() == AbstractNode.ROOT) {
				// Only ELEMENT and ROOT nodes can take children. Any other type throws
				// IllegalStateException.
				targetContainer = (ContainerNode) selection;
			} else {
				throw new IllegalStateException("Wrong parent");
			}
		} else {
			// For BEFORE or AFTER the new node becomes a sibling, so its container is the
			// selection's parent.
			targetContainer = selection.getParent();
		}
		
		return targetContainer;
	}

	protected AbstractNode getTargetSibling(AbstractNode selection) {
		if (targetPosition == null || targetPosition == DropPosition.CHILD) {
			// A null sibling means the node is added inside the container with no neighbour as
			// reference.
			return null;
		}
		
		return selection;
	}
	
	protected boolean isNotBefore() {
		// True for AFTER, CHILD and a null position alike.
		return targetPosition != DropPosition.BEFORE;
	}
}
