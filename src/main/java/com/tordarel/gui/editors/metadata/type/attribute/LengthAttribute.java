/*
 * Declares the "length" attribute under Basic, built on IntegerValueAttribute for its value
 * handling. Its default is a constant taken from the library's decimal-length default.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.ConstantValueSource;
import com.tordarel.gui.ValueTransformer;
import com.tordarel.gui.editors.metadata.type.IntegerValueAttribute;

import org.aldetec.data.Defaults;

/**
 * Editable length attribute - integer with the default decimal length as a default.
 */
public class LengthAttribute extends IntegerValueAttribute {

	/**
	 * One shared constant source, so every field is offered the same default length regardless of
	 * its other settings.
	 */
	private static final ValueTransformer DEFAULT_PROVIDER = new ConstantValueSource(Defaults.DataFieldMetadata.DECIMAL_LENGTH);
	private static final String NAME = "length";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getCategory() {
		return "Basic";
	}
	
	@Override
	public String getDisplayName() {
		return "Length";
	}

	@Override
	public ValueTransformer getDefaultValueProvider() {
		return DEFAULT_PROVIDER;
	}

}
