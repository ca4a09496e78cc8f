/*
 * Keeps the format attribute's name, category and display name but uses the format-subtype cell
 * editor. Validation is inherited unchanged.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

/**
 * Format subtype attribute
 * 
 *
 */
public class FormatSubtypeAttribute extends FormatAttribute {

	@Override
	public AttributeType getType() {
		return TypeCellEditors.FORMAT_SUBTYPE;
	}

	
}
