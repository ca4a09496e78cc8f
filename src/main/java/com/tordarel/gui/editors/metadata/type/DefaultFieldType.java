/*
 * Chosen once per field in the constructor: a field with no parent gets a record delegate with no
 * extra attributes, any other field a simple-field delegate whose extra attributes depend on the
 * type name. Attribute and error queries go to that delegate, and getErrors inherited from
 * AbstractFieldType runs over them. A type change made to the field afterwards is not seen by this
 * instance.
 */
package com.tordarel.gui.editors.metadata.type;

import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.editors.metadata.type.attribute.MetadataAttribute;
import com.tordarel.gui.model.FieldMetadata;

/**
 * Field type for a type with no registered descriptor: a record gets the common record attributes,
 * a field the common field attributes with a default value and format that fit its type name.
 */
public class DefaultFieldType extends AbstractFieldType {

	private final String name;
	private final AbstractFieldType delegate;

	public DefaultFieldType(FieldMetadata field) {
		// A missing type gives the empty name, so the switch below never gets null, which would
		// throw, and falls to its default case.
		name = field.getType() == null || field.getType().getValue() == null ? "" : field.getType().getValue();
		if (field.getParentField() == null) {
			delegate = new RecordType() {
				protected MetadataAttribute[] getTypeAttributes() { return null; }
				protected String[] getTypeErrors() { return null; }
				public String getName() { return name; }
			};
		} else {
			delegate = new SimpleFieldType() {
				protected MetadataAttribute[] getTypeAttributes() {
					// For example "date" gets the date default and date format. Any name not
					// listed, including "", gets the plain default value and format.
					switch (name) {
					case "date": return new MetadataAttribute[] { AttributeConstants.DATE_DEFAULT, AttributeConstants.DATE_FORMAT };
					case "integer": return new MetadataAttribute[] { AttributeConstants.INTEGER, AttributeConstants.BINARY_INTEGER_FORMAT };
					case "number": return new MetadataAttribute[] { AttributeConstants.NUMERIC_2, AttributeConstants.BINARY_FORMAT };
					default: return new MetadataAttribute[] { AttributeConstants.DEFAULT_VALUE, AttributeConstants.FORMAT };
					}
				}
				protected String[] getTypeErrors() { return null; }
				public String getName() { return name; }
			};
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	protected MetadataAttribute[] getFieldAttributes(FieldMetadata field) {
		return delegate.getFieldAttributes(field);
	}

	@Override
	protected String[] getFieldErrors(FieldMetadata field) {
		return delegate.getFieldErrors(field);
	}

}
