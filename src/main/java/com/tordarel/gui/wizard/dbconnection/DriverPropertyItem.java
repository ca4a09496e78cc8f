/*
 * Editable leaf row for one driver property. It stores only the property name and reads the value
 * from the driver two levels up on every call.
 */
package com.tordarel.gui.wizard.dbconnection;

import com.tordarel.commons.collections.Collections;

public class DriverPropertyItem extends DriverTreeNode {
	
	private final String propertyName;
	

	public DriverPropertyItem(DriverPropertiesItem parent, String propertyName) {
		super(parent);
		this.propertyName = propertyName;
	}

	@Override
	public String getColumnText(int column) {
		// Column 0 shows the name, and every other column shows the value.
		return column == 0 ? getPropertyName() : getPropertyValue();
	}
	
	public String getPropertyName() {
		return propertyName;
	}
	
	public String getPropertyValue() {
		// The parent is the properties group and its parent is the driver. A property the driver
		// lacks shows as an empty string.
		DriverItem parent = (DriverItem) getParent().getParent();
		return parent.getProperty(propertyName, ""); //$NON-NLS-1$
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
		return true;
	}

	@Override
	public void addChild(DriverTreeNode child) {
		// not used	
	}
	
	

}
