package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import org.aldetec.metadata.BinaryFormat;
import org.aldetec.util.string.StringUtils;

/**
 * Size of a field.
 */
public class SizeAttribute extends BaseAttribute {

	private static final String NAME = "size";
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public String getDisplayName() {
		return "Size";
	}

	/**
	 * Checks run in order: the number itself, then the fixed size of a binary format, then whether
	 * a fixed parent requires a size.
	 */
	@Override
	public MessageHolder getError(String value, FieldMetadata field) {
		// the value (if not empty) must be a number
		if (!StringUtils.isBlank(value)) {
			try {
				// Blank means unset; anything else has to fit in a long.
				Long.valueOf(value);
			} catch (NumberFormatException e) {
				return new MessageHolder("not a number - " + value);
			}
		}
		// format
		ExString formatProperty = (ExString) field.getPropertyValue(AttributeConstants.FORMAT.getName());
		// A missing or null format property counts as no format, so the binary check is skipped.
		String formatStr = formatProperty == null || formatProperty.isNull() ? null : formatProperty.getValue();
		BinaryFormat binaryFormat = null;
		if (BinaryFormat.isBinaryFormat(formatStr)) {
			try {
				binaryFormat = BinaryFormat.fromFormatStr(formatStr);
			} catch (IllegalArgumentException iae) {
				// ignored, an invalid format is reported by the format attribute
			}
			// Only binary formats with a fixed width set the size. For example, a format with size
			// 8 accepts only "8", and a blank value is rejected.
			if (binaryFormat != null && binaryFormat.size != null) {
				// if format works as a binary+size format specification then the value of SIZE needs to adhere to the
				// specification
				if (StringUtils.isBlank(value) || !binaryFormat.size.equals(Integer.valueOf(value))) {
					return new MessageHolder(String.format(
							"size must be %d for the selected binary format - %s", binaryFormat.size, binaryFormat));
				}
			}
		}
		// if the field's parent is a fixed record, size of the child field must be set!
		FieldMetadata parentField = field.getParentField();
		// With no parent there is nothing more to check. A parent with no type counts as top level
		// and is accepted.
		if (parentField != null) {
			if (parentField.getType() == null) {
				// top-level field
				return null;
			}
			// Children of a fixed-length record need a non-blank size, because their positions
			// come from the sizes.
			if (parentField.getType().getValue().equals("fixed")) {
				if (StringUtils.isBlank(value)) {
					return new MessageHolder("must be set for a fixed record");
				}
			}
		}

		return null;
	}
	
}
