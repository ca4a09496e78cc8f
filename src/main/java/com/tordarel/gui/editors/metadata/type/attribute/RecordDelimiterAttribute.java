/*
 * Declares the "recordDelimiter" attribute with display name "Record delimiter" and its own cell
 * editor. Category, description and validation fall back to BaseAttribute.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

/**
 * Record delimiter attribute.
 * 
 */
public class RecordDelimiterAttribute extends BaseAttribute {
	/**
	 * Public, unlike the other NAME constants, so the name can be read from outside the class.
	 */
	public static final String NAME = "recordDelimiter";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDisplayName() {
		return "Record delimiter";
	}

	@Override
	public AttributeType getType() {
		return TypeCellEditors.RECORD_DELIMITER;
	}

}
