/*
 * Declares the field "locale" attribute under Advanced, edited with the locale cell editor. Its
 * default value comes from one FieldLocaleResolver shared by all instances. Validation is left to
 * BaseAttribute.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.ValueTransformer;
import com.tordarel.gui.FieldLocaleResolver;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

/**
 * Locale of a field
 *
 */
public class LocaleAttribute extends BaseAttribute {

	/**
	 * Static, so every LocaleAttribute returns this same resolver as its default-value provider.
	 */
	private static final ValueTransformer DEFAULT_PROVIDER = new FieldLocaleResolver();
	private static final String NAME = "locale";

	@Override
	public String getCategory() {
		return "Advanced";
	}

	@Override
	public String getDescription() {
		return "Locale used for parsing the field";
	}

	@Override
	public String getDisplayName() {
		return "Locale";
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public AttributeType getType() {
		return TypeCellEditors.LOCALE;
	}

	@Override
	public ValueTransformer getDefaultValueProvider() {
		return DEFAULT_PROVIDER;
	}
	
}
