// Root property sheet entry that leaves out the child entries whose property ids it is given.
package com.tordarel.gui.jface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertySheetEntry;

public class FilteredPropertySheetEntry extends ElementPropertySheetEntry {

	private final List<String> idsToOmit;

	public FilteredPropertySheetEntry(String[] idsToOmit) {
		// The list is a view of the given array, so later changes to the array change the filter.
		this.idsToOmit = Arrays.asList(idsToOmit);
	}

	@Override
	public IPropertySheetEntry[] getChildEntries() {
		List<IPropertySheetEntry> entries = new ArrayList<IPropertySheetEntry>();
		for (IPropertySheetEntry entry : super.getChildEntries()) {
			// Only this entry's own children are filtered; their children are plain
			// ElementPropertySheetEntry objects.
			if (!idsToOmit.contains(((ElementPropertySheetEntry) entry).getDescriptor().getId())) {
				entries.add(entry);
			}
		}
		return entries.toArray(new IPropertySheetEntry[entries.size()]);
	}
}
