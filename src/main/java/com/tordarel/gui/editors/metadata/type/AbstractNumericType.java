package com.tordarel.gui.editors.metadata.type;

import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.editors.metadata.type.attribute.MetadataAttribute;

/**
 * Numeric field types: a default value parsed as a number (or with the format) and a number format.
 */
public abstract class AbstractNumericType extends SimpleFieldType {

	@Override
	protected MetadataAttribute[] getTypeAttributes() {
		// These come after the common field attributes that SimpleFieldType adds first.
		return new MetadataAttribute[] { AttributeConstants.NUMERIC_2, AttributeConstants.NUMERIC };
	}

	@Override
	protected String[] getTypeErrors() {
		// No type-specific messages.
		return null;
	}

}
