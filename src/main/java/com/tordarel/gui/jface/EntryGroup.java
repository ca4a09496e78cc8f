/*
 * Keeps a named, ordered group of property sheet entries and an auto-expand flag that starts as
 * true. Entries are added in call order and read back as an array.
 */
package com.tordarel.gui.jface;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertySheetEntry;

class EntryGroup {
	
	private String name;
	private List entries = new ArrayList();
	private boolean autoExpand = true; 

	public EntryGroup(String name) {
		this.name = name;
	}
	
	public void addEntry(IPropertySheetEntry entry) {
		entries.add(entry);
	}

	public String getName() {
		return name;
	}
	
	public boolean isAutoExpand() {
		return autoExpand;
	}
	
	public void setAutoExpand(boolean autoExpand) {
		this.autoExpand = autoExpand;
	}

	public IPropertySheetEntry[] getEntries() {
		// Builds a new array on each call, so changing the returned array leaves the group's list
		// untouched.
		return (IPropertySheetEntry[]) entries.toArray(new IPropertySheetEntry[entries.size()]);
	}
	
	public void clearEntries() {
	    entries = new ArrayList();
	}
}
