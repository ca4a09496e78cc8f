/*
 * Checks the format attribute of a numeric field and gives it the binary-numeric cell editor. A
 * missing or non-binary value passes unchecked. A binary value must parse and be one of seven
 * encodings: integer big- or little-endian, packed decimal, or double or float in either byte
 * order.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;

import org.aldetec.metadata.BinaryFormat;

/**
 * Format attribute of a numeric field; validates binary format specifications.
 */
public class BinaryNumericFormatAttribute2 extends FormatAttribute {

	@Override
	public AttributeType getType() {
		return TypeCellEditors.BINARY_NUMERIC_FORMAT;
	}

	@Override
	public MessageHolder getError(String value, FieldMetadata field) {
		if (value == null) {
			return null;
		}
		// Plain numeric patterns are not binary and fall through to null without a check.
		if (BinaryFormat.isBinaryFormat(value)) {
			BinaryFormat format = null;
			try {
				format = BinaryFormat.fromFormatStr(value);
			} catch (IllegalArgumentException iae) {
				return new MessageHolder("invalid binary numeric format specification");
			}
			// Any constant not listed here reaches default and gets the error.
			switch (format) {
			case BIG_ENDIAN:
			case LITTLE_ENDIAN:
			case PACKED_DECIMAL:
			case DOUBLE_BIG_ENDIAN:
			case DOUBLE_LITTLE_ENDIAN:
			case FLOAT_BIG_ENDIAN:
			case FLOAT_LITTLE_ENDIAN:
				return null;
			default:
				return new MessageHolder("invalid binary numeric format specification");
			}
		}
		return null;
	}

}
