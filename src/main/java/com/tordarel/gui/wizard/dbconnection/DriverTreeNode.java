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
	 * Nodes override either this or {@link #getText(int)}; each defaults to the other.
	 */
	public String getColumnText(int column) {
		return getText(column);
	}

	public String getText(int column) {
		return getColumnText(column);
	}

	/**
	 * @return true if this item can be selected in the tree, false otherwise
	 * (by default the driver rows, which report themselves expandable)
	 */
	public boolean isSelectable() {
		return isExpandable();
	}

	public boolean isExpandable() {
		return isSelectable();
	}

	/**
	 * @return true if this item's role is to group child items
	 */
	public boolean isContainer() {
		return hasChildren();
	}

	public boolean hasChildren() {
		return isContainer();
	}
	
	/**
	 * @return array of child items which has to be shown for this tree item
	 */
	public abstract DriverTreeNode[] getChildren();
	
	/**
	 * @return true if item is editable; editable items can be removed from the tree
	 */
	public boolean isEditable() {
		return isRemovable();
	}

	public boolean isRemovable() {
		return isEditable();
	}

	/**
	 * Adds child to the list of child items of this item in the driver tree
	 * @param child
	 */
	public void addChild(DriverTreeNode child) {
		throw new UnsupportedOperationException("Items cannot be added to " + getClass().getSimpleName());
	}

	/**
	 * Removes the child; by default the removal is passed to the parent, which holds the data.
	 */
	public void removeChild(DriverTreeNode child) {
		if (getParent() != null) {
			getParent().removeChild(child);
		}
	}
	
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
