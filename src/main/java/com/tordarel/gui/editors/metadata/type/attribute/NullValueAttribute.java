/*
 * Describes the "nullValue" attribute, an Advanced free-text setting that names the string taken
 * as null. It uses the plain text dialog editor and does not override validation or the default,
 * so both are inherited from BaseAttribute.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeEditorType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

public class NullValueAttribute extends BaseAttribute {
	
	@Override
	public String getDescription() {
		return "Specifies which string value is considered as null";
	}
	
	@Override
	public String getDisplayName() {
		return "Null value";
	}
	
	@Override
	public String getCategory() {
		return "Advanced";
	}
	
	@Override
	public String getName() {
		return "nullValue";
	}
	
	@Override
	public AttributeEditorType getType() {
		return TypeCellEditors.PLAIN;
	}
	
}
