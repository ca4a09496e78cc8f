/*
 * Describes the record-level "type" attribute, edited with the record type editor and checked
 * against DataFormatAttributeType.FORMAT_NAMES.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeEditorType;
import com.tordarel.gui.editors.metadata.type.attribute.type.DataFormatAttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;

import java.util.Arrays;

/**
 * Edits and validates the record's type (delimited, fixed or mixed), stored under the name "type".
 */
public class TypeAttribute2 extends BaseAttribute {
 
	private static final String name = "type";
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getDescription() {
		return "Clover data type";
	}
	
	@Override
	public String getDisplayName() {
		return "Type";
	}
	
	@Override
	public AttributeEditorType getType() {
		return TypeCellEditors.RECORD_TYPE_EDITOR;
	}
	
	@Override
	public MessageHolder getError(String value, FieldMetadata field) {
		// Unlike the container type, a missing value counts as an error here, so a record with no
		// type is reported as "type not specified".
		if (value == null) {
			return new MessageHolder("type not specified");
		}
		// Any string outside FORMAT_NAMES, compared exactly, yields "unknown record type - "
		// followed by the value. A null return means the value is accepted.
		if (!Arrays.asList(DataFormatAttributeType.FORMAT_NAMES).contains(value)) {
			return new MessageHolder("unknown record type - " + value);
		}
		return null;
	}
	
}
