/*
 * Declares the "default" attribute under Basic with display name "Default". Type-specific
 * subclasses such as IntegerAttribute, NumericAttribute2 and DateFormatAttribute.DefaultValue
 * override getError to check the value against the field's type.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

/**
 * Value of the <b>default</b> attribute
 */
public class DefaultValueAttribute extends BaseAttribute {

	private static final String NAME = "default";

	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public String getCategory() {
		return "Basic";
	}
	
	@Override
	public String getDescription() {
		return "Default value";
	}
	
	@Override
	public String getDisplayName() {
		return "Default";
	}
	
}
