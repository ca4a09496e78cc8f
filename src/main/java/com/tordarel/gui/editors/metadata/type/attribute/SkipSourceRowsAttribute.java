/*
 * Declares the "skipSourceRows" attribute, edited with the integer cell editor and defaulting to
 * the constant 0. getError accepts every value, so typed text is not checked by this class.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.ConstantValueSource;
import com.tordarel.gui.ValueTransformer;
import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;

/**
 * Skip Source Rows editable attribute - integer with 0 as a default
 */
public class SkipSourceRowsAttribute extends BaseAttribute {

	/**
	 * One shared constant source, so every field is offered 0 as its default.
	 */
	private static final ValueTransformer DEFAULT_PROVIDER = new ConstantValueSource(0);
	private static final String NAME = "skipSourceRows";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDisplayName() {
		return "Skip source rows";
	}

	/**
	 * Always null, so no value is rejected here, even non-numeric text.
	 */
	@Override
	public MessageHolder getError(String value, FieldMetadata field) {
		return null;
	}

	@Override
	public AttributeType getType() {
		return TypeCellEditors.INTEGER;
	}

	@Override
	public ValueTransformer getDefaultValueProvider() {
		return DEFAULT_PROVIDER;
	}
}
