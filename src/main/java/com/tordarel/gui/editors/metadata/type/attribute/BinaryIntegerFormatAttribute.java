/*
 * Checks the format attribute of an integer field and gives it the binary-integer cell editor. A
 * missing value or one that BinaryFormat does not see as binary passes unchecked. A binary value
 * must parse and be big-endian, little-endian or packed decimal; otherwise an error message is
 * returned.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;

import org.aldetec.metadata.BinaryFormat;

/**
 * Format attribute of an integer field; validates binary format specifications.
 */
public class BinaryIntegerFormatAttribute extends FormatAttribute {

	@Override
	public AttributeType getType() {
		return TypeCellEditors.BINARY_INTEGER_FORMAT;
	}

	@Override
	public MessageHolder getError(String value, FieldMetadata field) {
		if (value == null) {
			return null;
		}
		// Non-binary formats, such as ordinary number patterns, get no check here and fall through
		// to the final null.
		if (BinaryFormat.isBinaryFormat(value)) {
			BinaryFormat format = null;
			try {
				format = BinaryFormat.fromFormatStr(value);
			} catch (IllegalArgumentException iae) {
				return new MessageHolder("invalid binary integer format specification");
			}
			// Only integer-compatible encodings pass. Any other constant, including the DOUBLE_
			// and FLOAT_ ones that numeric fields accept, reaches default and is rejected.
			switch (format) {
			case BIG_ENDIAN:
			case LITTLE_ENDIAN:
			case PACKED_DECIMAL:
				return null;
			default:
				return new MessageHolder("invalid binary integer format specification");
			}
		}
		return null;
	}

}
