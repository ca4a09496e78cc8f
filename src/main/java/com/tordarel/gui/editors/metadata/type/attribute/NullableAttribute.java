/*
 * Declares the "nullable" attribute under Basic, edited with the boolean cell editor. Its default
 * is the constant true, so a field is nullable unless the user changes it.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.ConstantValueSource;
import com.tordarel.gui.ValueTransformer;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

public class NullableAttribute extends BaseAttribute {

	/**
	 * One shared constant source, so every field gets true as its default regardless of type.
	 */
	private static final ValueTransformer DEFAULT_PROVIDER = new ConstantValueSource(true);
	private static final String NAME = "nullable";

	@Override
	public String getDescription() {
		return "Specifies if the field can have null value";
	}

	@Override
	public String getDisplayName() {
		return "Nullable";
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
		return TypeCellEditors.BOOLEAN;
	}

	@Override
	public ValueTransformer getDefaultValueProvider() {
		return DEFAULT_PROVIDER;
	}

}
