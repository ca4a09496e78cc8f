/*
 * Declares the field "delimiter" attribute and decides when it may be left empty. A non-empty
 * value always passes. An empty one passes when the field's EOF-as-delimiter property is true,
 * when there is no parent, or when the parent has no type or a type other than delimited. Under a
 * delimited parent, an empty delimiter passes only if the field has an inherited delimiter.
 * Default values come from one shared DelimiterAttributeProvider.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.DelimiterAttributeProvider;
import com.tordarel.gui.ValueTransformer;
import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import org.aldetec.util.string.StringUtils;

/**
 * Delimiter of a field.
 *
 */
public class DelimiterAttribute extends BaseAttribute {
	
	private static final ValueTransformer DEFAULT_PROVIDER = new DelimiterAttributeProvider();
	private static final String NAME = "delimiter";
	
	@Override
	public String getDescription() {
		return "Delimiter of a delimited field";
	}
	
	@Override
	public String getDisplayName() {
		return "Delimiter";
	}
	
	@Override
	public String getCategory() {
		return "Basic";
	}
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public AttributeType getType() {
		return TypeCellEditors.DELIMITER;
	}
	
	@Override
	public MessageHolder getError(String value, FieldMetadata field) {
		// a non-empty delimiter is always valid
		if (!StringUtils.isEmpty(value)) {
			return null;
		}
		ExString eofAsDelimiter = (ExString) field.getPropertyValue(AttributeConstants.EOF_AS_DELIMITER.getName());
		// Boolean.valueOf is true only for "true" in any case; other text or a null value counts
		// as false, so the check continues.
		if (eofAsDelimiter != null && Boolean.valueOf(eofAsDelimiter.getValue())) {
			// EOF serves as the delimiter, so it can be empty
			return null;
		}
		// if the field's parent is a delimited record, delimiter of the child field must be set!
		FieldMetadata parentField = field.getParentField();
		if (parentField != null) {
			if (parentField.getType() == null) {
				// top-level field
				return null;
			}
			// The parent type must equal "delimited" exactly; any other type, such as fixed,
			// accepts an empty delimiter.
			if (parentField.getType().getValue().equals("delimited")) {
				// A delimiter inherited from the record counts as set. For example, an empty value
				// under a delimited parent with no inherited delimiter gets the message below.
				if (field.getInheritedDelimiter() != null) {
					return null;
				}
				return new MessageHolder("must be set for a delimited record, or the record must have a default or record delimiter specified");
			}
		}
		
		return null;
	}
	
	@Override
	public ValueTransformer getDefaultValueProvider() {
		return DEFAULT_PROVIDER;
	}

}
