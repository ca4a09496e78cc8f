/*
 * Declares the "collator_sensitivity" attribute, shown as "Locale sensitivity" under Advanced and
 * edited with the collator-sensitivity cell editor. Its default value comes from one
 * CollatorSensitivityProvider. Validation is left to BaseAttribute.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.CollatorSensitivityProvider;
import com.tordarel.gui.ValueTransformer;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

public class CollatorSensitivityAttribute extends BaseAttribute {

	/**
	 * Static, so every instance of this attribute returns the same provider object from
	 * getDefaultValueProvider.
	 */
	private static final ValueTransformer DEFAULT_PROVIDER = new CollatorSensitivityProvider();
	private static final String NAME = "collator_sensitivity";

	@Override
	public String getCategory() {
		return "Advanced";
	}

	@Override
	public String getDescription() {
		return "Specifies how to compare/sort/join string values (Do not use Identical if you want to compare equal strings, see Collator.IDENTICAL)";
	}

	@Override
	public String getDisplayName() {
		return "Locale sensitivity";
	}

	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public AttributeType getType() {
		return TypeCellEditors.COLLATOR_SENSITIVITY;
	}

	@Override
	public ValueTransformer getDefaultValueProvider() {
		return DEFAULT_PROVIDER;
	}
	
}
