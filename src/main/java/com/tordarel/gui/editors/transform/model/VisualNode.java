package com.tordarel.gui.editors.transform.model;

import java.util.List;

/**
 * Describes node which can be represented in tree in visual model. It provides methods used for displaying nodes hierarchy.
 *
 * 
 */
public interface VisualNode {
	
	/**
	 * @return Name of this particular node to be displayed.
	 */
	public String getVisualName();
	
	/**
	 * Registers given node as a child of this node in visual tree.
	 * 
	 * @param child
	 *            Child to add.
	 */
	public void addVisualChild(VisualNode child);

	/**
	 * Returns list of children of this node in visual tree.
	 * 
	 * @return List of children.
	 */
	public List<? extends VisualNode> getVisualChildren();

	/**
	 * @return <code>true</code> if this node has children.
	 */
	public boolean hasVisualChildren();

	/**
	 * @return Parent of this node in the visual tree.
	 */
	public VisualNode getVisualParent();

	/**
	 * Changes parent of this node to given one.
	 * 
	 * @param visualParent
	 *            New parent of this node.
	 */
	public void setVisualParent(VisualNode visualParent);
	
	/**
	 * Returns tooltip text describing visually appropriate information about this node (possibly different according to given column.)
	 * 
	 * @param index
	 *            Index of column to get tooltip for.
	 * @return Tooltip text.
	 */
	public String getColumnToolTipText(int index);

}
