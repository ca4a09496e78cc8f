/*
 * Subclasses give the name and display name. Values edit with the integer cell editor, and
 * getError trims the text and parses it: " 5 " passes, while "-1", "abc" and "3000000000", which
 * overflows int, each yield a message naming the attribute and the untrimmed value.
 */
package com.tordarel.gui.editors.metadata.type;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.BaseAttribute;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;

/**
 * Attribute whose value is a non-negative integer (such as a length); an unset value is accepted.
 */
public abstract class IntegerValueAttribute extends BaseAttribute {

	@Override
	public AttributeType getType() {
		return TypeCellEditors.INTEGER;
	}

	@Override
	public MessageHolder getError(String value, FieldMetadata field) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		try {
			if (java.lang.Integer.parseInt(value.trim()) >= 0) {
				return null;
			}
		} catch (NumberFormatException e) {
		}
		return new MessageHolder(getDisplayName() + " must be a non-negative integer - " + value);
	}

}
