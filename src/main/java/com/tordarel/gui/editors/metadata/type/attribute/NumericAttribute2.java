/*
 * Checks numeric default values. If the field has a format set, the value must parse with a
 * NumericFormat built from that pattern. Without a format, it must parse as a Double.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import org.aldetec.data.primitive.NumericFormat;

/**
 * default | format attribute - parse as Double
 * 
 *
 */
public class NumericAttribute2 extends DefaultValueAttribute {
	@Override
	public MessageHolder getError(String value, FieldMetadata field) {
		if (value == null) {
			return null;
		}
		ExString formatProperty = (ExString) field.getPropertyValue(AttributeConstants.FORMAT.getName());
		String format = null;
		if (formatProperty != null && !formatProperty.isNull()) {
			format = formatProperty.getValue();
		}
		NumericFormat numericFormat = null;
		if (format != null) {
			// check the value against the format
			try {
				// Any exception, including one from the constructor for a bad pattern, gives the
				// same message. An invalid format therefore also marks the default as wrong.
				numericFormat = new NumericFormat(format);
				numericFormat.parse(value);
			} catch (Exception e) {
				return new MessageHolder("cannot parse numeric - " + value + ", check the format");
			}
		} else {
			try {
				// Double.valueOf ignores surrounding whitespace and accepts forms such as "1e3" or
				// "NaN", but rejects a comma decimal such as "1,5".
				Double.valueOf(value);
			} catch (NumberFormatException e) {
				return new MessageHolder("cannot parse numeric - " + value
						+ ", must be a double or the format must be specified");
			}
		}
		return null;
	}
}
