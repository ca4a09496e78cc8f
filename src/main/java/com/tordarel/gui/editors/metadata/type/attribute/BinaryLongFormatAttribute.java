/*
 * Checks the format attribute of a long field and gives it the binary-long cell editor. A missing
 * or non-binary value passes unchecked. A binary value must parse and be big-endian, little-endian
 * or packed decimal; otherwise it gets an error message.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;

import org.aldetec.metadata.BinaryFormat;

/**
 * Format attribute of a long field; validates binary format specifications.
 *
 */
public class BinaryLongFormatAttribute extends FormatAttribute {

	@Override
	public AttributeType getType() {
		return TypeCellEditors.BINARY_LONG_FORMAT;
	}

	@Override
	public MessageHolder getError(String value, FieldMetadata field) {
		if (value == null) {
			return null;
		}
		// Any value that is not a binary specification skips all checks and ends at the final
		// null.
		if (BinaryFormat.isBinaryFormat(value)) {
			BinaryFormat format = null;
			try {
				format = BinaryFormat.fromFormatStr(value);
			} catch (IllegalArgumentException iae) {
				return new MessageHolder("invalid binary long format specification");
			}
			// Float and double encodings parse but fall to default, because a long field cannot
			// hold them.
			switch (format) {
			case BIG_ENDIAN:
			case LITTLE_ENDIAN:
			case PACKED_DECIMAL:
				return null;
			default:
				return new MessageHolder("invalid binary long format specification");
			}
		}
		return null;
	}

}
