/*
 * Declares the "charset" field attribute in the Custom category, edited with the charset cell
 * editor. Its description ties it to DBFDataReader. Display name and validation are left to
 * BaseAttribute.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

/**
 * Attribute for DBF files
 */
public class CharsetAttribute extends BaseAttribute {
	
	private static final String NAME = "charset";
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public String getCategory() {
		return "Custom";
	}
	@Override
	public String getDescription() {
		return "Specifies charset for DBFDataReader";
	}
	
	@Override
	public AttributeType getType() {
		return TypeCellEditors.CHARSET;
	}

}
