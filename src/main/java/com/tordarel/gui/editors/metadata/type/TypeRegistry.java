package com.tordarel.gui.editors.metadata.type;

import java.util.HashMap;
import java.util.Map;

/**
 * Field and record types that have their own descriptor, by type name; others get DefaultFieldType.
 */
public class TypeRegistry {

	private static final Map<String, FieldType> types = new HashMap<String, FieldType>();

	static {
		// Keyed by getName; a later type with the same name would replace an earlier one.
		for (FieldType type : new FieldType[] { new MixedType(), new DecimalType(), new LongType(), new NumericType() }) {
			types.put(type.getName(), type);
		}
	}

	public static FieldType getFieldType(String name) {
		// Null for a name that is not registered.
		return types.get(name);
	}

}
