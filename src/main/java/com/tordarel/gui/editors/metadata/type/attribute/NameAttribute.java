/*
 * Validates field names. An empty value gets "cannot be empty"; otherwise the library's
 * isValidObjectName decides, and a rejected name gets a message that quotes it. Two StringUtils
 * classes are used: the imported one for the emptiness test and the fully qualified library one
 * for the name rule.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.model.FieldMetadata;

/**
 * Name of a field
 *
 */
public class NameAttribute extends BaseAttribute {
	
	private static final String NAME = "name";

	@Override
	public String getDescription() {
		return "Field name";
	}
	
	@Override
	public String getDisplayName() {
		return "Name";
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
	public MessageHolder getError(String value, FieldMetadata field) {
		// check if the field name is not empty
		if (StringUtils.isEmpty(value)) {
			return new MessageHolder("cannot be empty");
		}
		// check if field name is valid
		if (!org.aldetec.util.string.StringUtils.isValidObjectName(value)) {
			return new MessageHolder("invalid field name, can contain only [A-Za-z0-9_] - " + value);
		}
		
		return null;
	}
	
}
