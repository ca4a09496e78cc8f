/*
 * Driver node known only by name: it passes a null class name and no libraries to DriverItem,
 * returns the name as both label and class name, is always removable and ignores child removal.
 */
package com.tordarel.gui.wizard.dbconnection;

class SimpleDriverItem extends DriverItem {

    /**
     * Model item wrapping the driver name.
     */
    private final String driverName;
	
	public SimpleDriverItem(UserDriversItem parent, String driverName) {
		super(parent, null);
		this.driverName = driverName;
	}
	
	@Override
	public boolean isRemovable() {
		return true;
	}
	
	@Override
	public void removeChild(DriverTreeNode child) {
	}
	
	@Override
	public String getText(int columnIndex) {
		return columnIndex == 0 ? this.driverName : null;
	}
	
	@Override
	public boolean isExpandable() {
		return true;
	}
	
	@Override
	public String getDriverClassName() {
		return this.driverName;
	}
}
