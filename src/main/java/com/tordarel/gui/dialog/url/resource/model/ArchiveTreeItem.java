/*
 * Generic tree node holding one entry, its parent node and its child nodes in insertion order.
 */
package com.tordarel.gui.dialog.url.resource.model;

import java.util.ArrayList;

class ArchiveTreeItem<E> {
	
	private E urlSource;
	private ArchiveTreeItem<E> parentTreeWrapper;
	private ArrayList<ArchiveTreeItem<E>> children;
	
	public ArchiveTreeItem(E entry, ArchiveTreeItem<E> parent) {
		urlSource = entry;
		parentTreeWrapper = parent;
		children = new ArrayList<ArchiveTreeItem<E>>();
	}
	
	public E getURLSource() {
		return urlSource;
	}
	
	/**
	 * Does not set the child's parent; a node's parent comes only from its own constructor.
	 */
	public void addChild(ArchiveTreeItem<E> item) {
		children.add(item);
	}
	
	/**
	 * Returns a fresh array of the children, so changing the array does not change this node.
	 */
	public ArchiveTreeItem<E>[] getURLSources(){
		return children.toArray(new ArchiveTreeItem[children.size()]);
	}
	
	public ArchiveTreeItem<E> getParentTreeWrapper() {
		return parentTreeWrapper;
	}

}
