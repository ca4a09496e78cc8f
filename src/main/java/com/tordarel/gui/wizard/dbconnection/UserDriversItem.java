/*
 * Root node holding a flat list of driver nodes; children are handed out as a copy sorted by label
 * while the list keeps insertion order. findDriver looks a driver up by class name and removeChild
 * drops one from the list. EXTERNAL_ROOT is a shared root labelled with the localized External
 * text.
 */
package com.tordarel.gui.wizard.dbconnection;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class UserDriversItem extends DriverTreeNode {
	private final static TextResource USER_DRIVERS_TEXT = GraphEditor.getResources().createText("DriverViewer.UserDrivers", "External");
	
	/**
	 * Must stay below USER_DRIVERS_TEXT: static fields initialize in textual order, so moving this
	 * line up would read that field while it is still null.
	 */
	public final static UserDriversItem EXTERNAL_ROOT = new UserDriversItem(UserDriversItem.USER_DRIVERS_TEXT.toString());
	
	private final String label;
	private final List<DriverItem> drivers = new ArrayList<DriverItem>();

	public UserDriversItem(String label) {
		super(null);
		this.label = label;
	}
	
	@Override
	public String getText(int columnIndex) {
		return columnIndex == 0 ? this.label : null;
	}
	
	@Override
	public boolean isExpandable() {
		return false;
	}

	public void addDriver(DriverItem itemToAdd) {
		drivers.add(itemToAdd);
	}
	
	public void addDrivers(DriverItem[] vals) {
		drivers.addAll(Arrays.asList(vals));
	}
	
	@Override
	public boolean hasChildren() {
		return true;
	}
	
	@Override
	public DriverTreeNode[] getChildren() {
		DriverTreeNode[] modelArray = drivers.toArray(new DriverTreeNode[drivers.size()]);

		// Sort the array
		int startIndex = 0;
		// Sorts only the copied array, so the list itself keeps the order in which drivers were
		// added.
		Arrays.sort(modelArray, startIndex, modelArray.length, new Comparator() {

			@Override
            public int compare(Object o1, Object o2) {
				String name1 = ((DriverItem)o1).getText(0);
				String name2 = ((DriverItem)o2).getText(0);
				return name1.compareTo(name2);
			}
		});

		return modelArray;
	}
	
	@Override
	public void removeChild(DriverTreeNode child) {
		drivers.remove(child);
	}

	public void clearDrivers() {
		drivers.clear();
	}
	
	@Override
	public boolean isRemovable() {
		return false;
	}
	
	/**
	 * Linear scan returning the first driver whose class name equals the argument, or null when
	 * none matches.
	 */
	public DriverTreeNode findDriver(String driverName) {
		for (Iterator iter = drivers.iterator(); iter.hasNext();) {
			DriverItem driverItem = (DriverItem)iter.next();
			if (driverItem.getDriverClassName().equals(driverName)) {
				return driverItem;
			}
		}
		return null;
	}
}
