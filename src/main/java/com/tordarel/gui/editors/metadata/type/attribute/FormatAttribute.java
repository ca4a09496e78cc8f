/*
 * Base "format" attribute, under Advanced with display name "Format". The binary, date and subtype
 * format attributes extend it and change only the editor type and the validation.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

/**
 * <b>format</b> attribute
 * 
 */
public class FormatAttribute extends BaseAttribute {

	private static final String NAME = "format";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getCategory() {
		return "Advanced";
	}
	
	@Override
	public String getDisplayName() {
		return "Format";
	}
	
}
