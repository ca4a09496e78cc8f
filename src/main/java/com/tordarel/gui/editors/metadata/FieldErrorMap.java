package com.tordarel.gui.editors.metadata;

import com.tordarel.gui.model.FieldMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Structure that maps field to errors on the field. 
 */
public class FieldErrorMap {
	/**
	 * A LinkedHashMap keeps entries in insertion order, so parent fields precede their children
	 * except where a parent entry is created after a child fails.
	 */
	private Map<FieldMetadata, FieldErrors> errorsByField = new LinkedHashMap<FieldMetadata, FieldErrors>();

	public void clear() {
		errorsByField.clear();
	}

	public boolean isEmpty() {
		return errorsByField.isEmpty();
	}

	/**
	 * Returns a map which maps a field to errors on the field. If there is an
	 * error on a child, map contains errors for its parents. If there is no
	 * error for a field then there is no mapping.
	 */
	public Map<FieldMetadata, FieldErrors> getErrors() {
		return errorsByField;
	}
}
