/*
 * Supplies one fixed value from transform, ignoring whatever holder is passed in.
 */
package com.tordarel.gui;

public class ConstantValueSource implements ValueTransformer {
	private Object defaultValue;

	public ConstantValueSource(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Object transform(Object attributeHolder) {
		return defaultValue;
	}
}
