/*
 * Labels a field name string by putting the field indicator from Defaults in front of it.
 */
package com.tordarel.gui.editors.mapping.modular;

import org.eclipse.swt.graphics.Font;
import org.aldetec.data.Defaults;

public class FieldNameLabelProvider implements MappingLabelProvider {

	@Override
	public String getText(Object element) {
		// Elements must be Strings, and any other type throws ClassCastException.
		String fieldName = (String)element;
		return Defaults.CLOVER_FIELD_INDICATOR + fieldName;
	}

	@Override
	public Font getFont(Object element) {
		return null;
	}

}
