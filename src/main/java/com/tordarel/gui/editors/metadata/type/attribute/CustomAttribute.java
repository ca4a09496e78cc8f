/*
 * Represents an attribute with a caller-chosen name in the Custom category; getName returns
 * whatever the constructor was given.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

public class CustomAttribute extends BaseAttribute {

	private String name;

	public CustomAttribute(String name) {
		this.name = name;
	}

	@Override
	public String getCategory() {
		return "Custom";
	}
	
	@Override
	public String getName() {
		return name;
	}
	
}
