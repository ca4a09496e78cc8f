/*
 * Describes the "scale" attribute in the Basic category. Editing and checking come from
 * NumericAttribute, and this class adds only naming and a default.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.ConstantValueSource;
import com.tordarel.gui.ValueTransformer;
import com.tordarel.gui.editors.metadata.type.NumericAttribute;

import org.aldetec.data.Defaults;

public class ScaleAttribute extends NumericAttribute {
	
	private static final String name = "scale";

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getCategory() {
		return "Basic";
	}
	
	@Override
	public String getDisplayName() {
		return "Scale";
	}
	
	/**
	 * The default comes from the library constant Defaults.DataFieldMetadata.DECIMAL_SCALE rather
	 * than from a number fixed here.
	 */
	private static final ValueTransformer defaultProvider = new ConstantValueSource(Defaults.DataFieldMetadata.DECIMAL_SCALE);
	
	@Override
	public ValueTransformer getDefaultValueProvider() {
		return defaultProvider;
	}
	
}
