/*
 * Field types implement the two hooks. getAttributes forwards to getFieldAttributes, and getErrors
 * walks those attributes, reads the field property of each attribute's name, and asks the
 * attribute to judge that value as text. It then adds the type's own messages from getFieldErrors.
 * The display name is the type name unless overridden.
 */
package com.tordarel.gui.editors.metadata.type;

import com.tordarel.gui.editors.metadata.FieldErrors;
import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.MetadataAttribute;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the field types: the errors are the type's own messages plus the error of each offered
 * attribute, checked against the field's current value.
 */
public abstract class AbstractFieldType implements FieldType {

	protected abstract MetadataAttribute[] getFieldAttributes(FieldMetadata field);

	protected abstract String[] getFieldErrors(FieldMetadata field);

	@Override
	public String getDisplayName() {
		return getName();
	}

	@Override
	public MetadataAttribute[] getAttributes(FieldMetadata field) {
		return getFieldAttributes(field);
	}

	@Override
	public FieldErrors getErrors(FieldMetadata field) {
		Map<String, MessageHolder> attributeErrors = new HashMap<String, MessageHolder>();
		for (MetadataAttribute attribute : getAttributes(field)) {
			Object value = field.getPropertyValue(attribute.getName());
			// An ExString is unwrapped to its string. Another object gives its toString, and an
			// unset property stays null, so an attribute sees null for "no value".
			String text = value instanceof ExString ? ((ExString) value).getValue() : value == null ? null : value.toString();
			MessageHolder error = attribute.getError(text, field);
			if (error != null) {
				// Keyed by attribute name, so a later attribute of the same name that reports an
				// error replaces an earlier one's.
				attributeErrors.put(attribute.getName(), error);
			}
		}
		String[] messages = getFieldErrors(field);
		// null means the field has no errors. Otherwise messages may still be null while only
		// attribute errors exist.
		if (messages == null && attributeErrors.isEmpty()) {
			return null;
		}
		FieldErrors errors = new FieldErrors();
		errors.setMessages(messages);
		errors.setAttributeErrors(attributeErrors);
		return errors;
	}

	/**
	 * Appends in array order; the array must not be null.
	 */
	protected void addAttributes(List<MetadataAttribute> list, MetadataAttribute[] attributes) {
		for (MetadataAttribute attribute : attributes) {
			list.add(attribute);
		}
	}

}
