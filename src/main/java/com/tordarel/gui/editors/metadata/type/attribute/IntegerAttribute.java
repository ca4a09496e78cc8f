/*
 * Checks a default value as an integer. Blank text passes; anything else must parse with
 * Integer.valueOf.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.model.FieldMetadata;

import org.aldetec.util.string.StringUtils;

public class IntegerAttribute extends DefaultValueAttribute {

	@Override
	public MessageHolder getError(String value, FieldMetadata field) {
		// Integer.valueOf rejects spaces, decimals and values outside int range. For example,
		// "2147483648" gives "not an integer".
		if (!StringUtils.isBlank(value)) {
			try {
				Integer.valueOf(value);
			} catch (NumberFormatException e) {
				return new MessageHolder("not an integer - " + value);
			}
		}

		return null;
	}

}
