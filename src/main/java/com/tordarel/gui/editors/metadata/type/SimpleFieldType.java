/*
 * Every field gets the same 13 common attributes, from name to description, in this order,
 * followed by its type's own attributes. For example AbstractNumericType yields 15. Errors come
 * only from the type hook, ignoring the field.
 */
package com.tordarel.gui.editors.metadata.type;

import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.editors.metadata.type.attribute.MetadataAttribute;
import com.tordarel.gui.model.FieldMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the (non-record) field types: the common field attributes followed by the type's own;
 * either hook may return null for none.
 */
public abstract class SimpleFieldType extends AbstractFieldType {

	protected abstract MetadataAttribute[] getTypeAttributes();

	protected abstract String[] getTypeErrors();

	@Override
	protected MetadataAttribute[] getFieldAttributes(FieldMetadata field) {
		List<MetadataAttribute> result = new ArrayList<MetadataAttribute>();
		addAttributes(result, new MetadataAttribute[] { AttributeConstants.NAME, AttributeConstants.LABEL, AttributeConstants.TYPE,
				AttributeConstants.CONTAINER_TYPE, AttributeConstants.DELIMITER, AttributeConstants.SIZE, AttributeConstants.SHIFT,
				AttributeConstants.NULL_VALUE, AttributeConstants.AUTO_FILLING, AttributeConstants.LOCALE,
				AttributeConstants.COLLATOR_SENSITIVITY, AttributeConstants.EOF_AS_DELIMITER, AttributeConstants.DESCRIPTION });
		// The hook is called twice here, so it must give the same attributes on both calls.
		if (getTypeAttributes() != null) {
			addAttributes(result, getTypeAttributes());
		}
		return result.toArray(new MetadataAttribute[result.size()]);
	}

	@Override
	protected String[] getFieldErrors(FieldMetadata field) {
		// Attribute-level checks against the field's values are added separately by getErrors.
		return getTypeErrors();
	}

}
