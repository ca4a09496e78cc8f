/*
 * Labels both mapping elements and property values with toString and no font, so null elements
 * throw NullPointerException.
 */
package com.tordarel.gui.editors.mapping.modular;

import org.eclipse.swt.graphics.Font;

public class StringLabelProvider implements MappingLabelProvider, PropertyLabelProvider {

	@Override
	public String getText(Object element) {
		return element.toString();
	}

	@Override
	public Font getFont(Object element) {
		return null;
	}
	

}
