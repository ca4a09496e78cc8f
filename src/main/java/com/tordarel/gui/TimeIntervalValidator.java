/*
 * Validates cell editor input as a time interval expression, returning null when the value is
 * acceptable and an error message otherwise. An optional resolver expands property references
 * first.
 */
package com.tordarel.gui;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.aldetec.util.formatter.TimeIntervalUtils;
import org.aldetec.util.property.PropertyRefResolver;

/**
 * Cell editors validator, which is able to validate time interval expressions.
 * @see TimeIntervalUtils
 */
public class TimeIntervalValidator implements ICellEditorValidator {

	private PropertyRefResolver resolver;
	
	public TimeIntervalValidator() {
	}
	
	/**
	 * Sets optional property resolver.
	 */
	public void setResolver(PropertyRefResolver propertyRefResolver) {
		this.resolver = propertyRefResolver;
	}
	
	@Override
	public String isValid(Object value) {
		// A null value counts as valid.
		if (value == null) {
			return null;
		}
		String s = value.toString();
		if (resolver != null) {
			// Trimming is applied only to the resolved text, so unresolved input keeps its
			// surrounding whitespace.
			s = resolver.resolveRef(s).trim();
		}
		// Empty input counts as valid.
		if (s.isEmpty()) {
			return null;
		}
		try {
			TimeIntervalUtils.parseInterval(s);
			return null;
		} catch (IllegalArgumentException ex) {
			// The parser's message is appended so the user sees why parsing failed.
			return "Invalid time interval expression: " + ex.getMessage();
		}
	}

}
