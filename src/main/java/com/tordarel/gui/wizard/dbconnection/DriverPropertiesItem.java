/*
 * Non-selectable grouping node under a driver that holds its property rows. It owns no data and
 * passes both the child list and any additions to the parent DriverItem.
 */
package com.tordarel.gui.wizard.dbconnection;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

public class DriverPropertiesItem extends DriverTreeNode {
	
	private static final TextResource PROPERTIES_TEXT = 
		GraphEditor.getResources().createText("PropertyRootModelItem.ItemName", "Properties"); //$NON-NLS-1$ //$NON-NLS-2$
	
	
	public DriverPropertiesItem(DriverItem parent) {
		super(parent);
	}
	
	@Override
	public String getColumnText(int column) {
		return column == 0 ? PROPERTIES_TEXT.toString() : null;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	@Override
	public DriverTreeNode[] getChildren() {
		// The children are taken from the parent driver on every call, so the node never keeps a
		// list of its own.
		DriverItem parent = (DriverItem) getParent();
		return parent.getPropertyItems();
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public void addChild(DriverTreeNode child) {
		DriverItem parent = (DriverItem) getParent();
		parent.addChild(child);
	}
	

}
