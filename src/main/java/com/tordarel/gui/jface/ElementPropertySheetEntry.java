// Property sheet entry of the plug-in's property sheets: opens the descriptor and the parent
// entry to ExtPropertyViewer, and makes its child entries of the same kind.
package com.tordarel.gui.jface;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertySheetEntry;

public class ElementPropertySheetEntry extends PropertySheetEntry {

	@Override
	protected PropertySheetEntry createChildEntry() {
		// Keeps every entry of the tree of this class, which the casts in getParent and
		// FilteredPropertySheetEntry rely on.
		return new ElementPropertySheetEntry();
	}

	@Override
	public IPropertyDescriptor getDescriptor() {
		return super.getDescriptor();
	}

	@Override
	public ElementPropertySheetEntry getParent() {
		return (ElementPropertySheetEntry) super.getParent();
	}
}
