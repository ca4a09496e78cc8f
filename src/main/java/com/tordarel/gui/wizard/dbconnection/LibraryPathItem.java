/*
 * Leaf row for one library path of a driver. The row is identified by its position in the driver's
 * path list, not by the path itself.
 */
package com.tordarel.gui.wizard.dbconnection;

import com.tordarel.commons.collections.Collections;

public class LibraryPathItem extends DriverTreeNode {

	private int index;
	
	public LibraryPathItem(LibrariesItem parent, int index) {
		super(parent);
		this.index = index;		
	}

	@Override
	public String getColumnText(int column) {
		String path = ((DriverItem) getParent().getParent()).getLibraryPathAt(index);
		if (column == 0) {
			// show only file name from path
			int pos = path.lastIndexOf('/');
			// Column 0 shows only the text after the last slash, so lib/x.jar gives x.jar. A path
			// with no slash, or whose only slash is at index 0, is shown whole.
			String fileName = pos > 0 ? path.substring(pos + 1) : path;
			return fileName;
		} else {
			return path;
		}
	}
	
	public int getIndex() {
		return index;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public boolean isContainer() {
		return false;
	}

	@Override
	public DriverTreeNode[] getChildren() {
		return (DriverTreeNode[]) Collections.EMPTY_ARRAY;
	}

	@Override
	public boolean isEditable() {
		// The path at index 0 is not editable, and by the tree's rule not removable; later paths
		// are.
		return index > 0;
	}

	@Override
	public void addChild(DriverTreeNode child) {
		// not used
	}

}
