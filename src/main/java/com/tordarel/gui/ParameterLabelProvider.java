/*
 * Label provider for one column of a parameter table; the nameColumn flag chooses which column it
 * serves. Attributes elements are labelled only in the name column, and Attributes.Attribute2
 * elements in both. An overridden Attribute2 is drawn in bold and shows its current value. One
 * that is not overridden shows its original value, in dark gray italics in the value column.
 */
package com.tordarel.gui;

import com.tordarel.gui.utils.DialogFonts;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

public class ParameterLabelProvider extends ColumnLabelProvider {
	private final boolean nameColumn;
	
	public ParameterLabelProvider(boolean name) {
		this.nameColumn = name;
	}
	
	public String getText(Object element) {
		// In the value column an Attributes element falls through and gets an empty string.
		if(nameColumn && (element instanceof Attributes)) {
			Attributes parameters = (Attributes)element;
			return parameters.getName()==null? "<unknown>" : parameters.getName();
		}
		if(element instanceof Attributes.Attribute2) {
			Attributes.Attribute2 item = (Attributes.Attribute2)element;
			// In the name column this is the item name; in the value column it is the overridden
			// value or, when not overridden, the original value.
			return nameColumn ? item.getName() : item.isOverridden() ? item.getValue() : item.getOriginalValue();
		}
		return "";
	}

	public Color getForeground(Object element) {
		if (!nameColumn && element instanceof Attributes.Attribute2) {
			Attributes.Attribute2 parameter = (Attributes.Attribute2)element;
			// Only the value column greys out values that are not overridden; the name column
			// keeps the default colour.
			if (!parameter.isOverridden())
				return PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
		}
		return super.getForeground(element);
	}

	public Font getFont(Object element) {
		if (element instanceof Attributes.Attribute2) {
			Attributes.Attribute2 parameter = (Attributes.Attribute2)element;
			// Bold applies in both columns; italics apply only to the value column for items that
			// are not overridden.
			if(parameter.isOverridden())
				return DialogFonts.BOLD_FONT;
			if (!nameColumn)
				return DialogFonts.ITALIC_FONT;
		}
		return super.getFont(element);
	}
	
	public Image getImage(Object element) {
		if(nameColumn && (element instanceof Attributes)) {
			return IconRegistry.getImage("icons/parameter-file-16.png");
		}
		if(nameColumn && (element instanceof Attributes.Attribute2)) {
			return IconRegistry.getImage("icons/parameter-16.png");
		}
		// The value column never shows an image.
		return null;
	}
}
