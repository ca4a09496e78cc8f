/*
 * Folder node labelled with the localized Libraries text that sits under one DriverItem; it holds
 * no state of its own, asking the parent driver for its path nodes and passing removals back to
 * it. It is neither expandable nor removable.
 */
package com.tordarel.gui.wizard.dbconnection;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

public class LibrariesItem extends DriverTreeNode {
	
	private static final TextResource LIBRARIES_TEXT = GraphEditor.getResources().createText("LibraryRootModelItem.ItemText", "Libraries");
	
	public LibrariesItem(DriverItem parent) {
		super(parent);
	}
	
	@Override
	public String getText(int columnIndex) {
		return columnIndex == 0 ? LIBRARIES_TEXT.toString() : null;
	}
	
	@Override
	public boolean isExpandable() {
		return false;
	}
	
	@Override
	public boolean hasChildren() {
		return true;
	}
	
	@Override
	public DriverTreeNode[] getChildren() {
		DriverItem driver = (DriverItem)this.getParent();
		return driver.getLibraryItems();
	}
	
	@Override
	public boolean isRemovable() {
		return false;
	}
	
	@Override
	public void removeChild(DriverTreeNode child) {
		DriverItem parent = (DriverItem)this.getParent();
		parent.removeChild(child);
	}
}
