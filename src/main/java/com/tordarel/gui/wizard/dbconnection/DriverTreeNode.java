package com.tordarel.gui.wizard.dbconnection;

/**
 * Base class for rows in the driver tree. The parent is fixed at construction and is null for a
 * root.
 */
public abstract class DriverTreeNode {
	
	private DriverTreeNode parent;

	public DriverTreeNode(DriverTreeNode parent) {
		this.parent = parent;
	}
	
	public DriverTreeNode getParent() {
		return parent;
	}

	/**
	 * @return text for the columns of the tree.
	 */
	public abstract String getColumnText(int column);

	/**
	 * @return true if this item can be selected in the tree, false otherwise
	 */
	public abstract boolean isSelectable();

	/**
	 * @return true if this item's role is to group child items
	 */
	public abstract boolean isContainer();
	
	/**
	 * @return array of child items which has to be shown for this tree item
	 */
	public abstract DriverTreeNode[] getChildren();
	
	/**
	 * @return true if item is editable
	 */
	public abstract boolean isEditable();
	

	/**
	 * Adds child to the list of child items of this item in the driver tree
	 * @param child
	 */
	public abstract void addChild(DriverTreeNode child);
	
	/**
	 * @return this item or the nearest of its parents which can be selected
	 */
	public DriverTreeNode findSelectable() {
		if (isSelectable()) {
			return this;
		}
		// Walks up the parents until a selectable node is found. Returns null if there is none,
		// including when a root itself is not selectable.
		return getParent() != null ? getParent().findSelectable() : null;
	}

}
