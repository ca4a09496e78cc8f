/*
 * Carries the outcome of one mapping validation, a failure type plus an optional field name, and
 * turns it into a user-facing message.
 */
package com.tordarel.gui.editors.tree.reader.validation;

/**
 * Result of the validation of an XML reader mapping entity.
 */
public class ValidationResult {
	
	/**
	 * Specifies type of result.
	 */
	public enum ValidityType {
		VALID,
		TARGET_FIELD_MISSING,
		GENERATED_KEY_MISSING,
		PARENT_FIELD_MISSING,
		INPUT_FIELD_MISSING,
		INPUT_SEQUENCE_MISSING;
	}
	
	/**
	 * A new result starts as VALID, so a validator only has to set a failure type and, when known,
	 * the offending field name.
	 */
	private ValidityType validity = ValidityType.VALID;
	private String missingFieldName;
	
	public String getMissingFieldName() {
		return missingFieldName;
	}

	public void setMissingFieldName(String missingFieldName) {
		this.missingFieldName = missingFieldName;
	}

	public ValidityType getValidity() {
		return validity;
	}

	public void setValidity(ValidityType validity) {
		this.validity = validity;
	}
	
	/**
	 * Returns validation message corresponding to the validation result value.
	 */
	public String getMessage() {
		// Returns null for VALID; otherwise each failure type has two texts, a generic one when no
		// field name was recorded and one that names the field. For example, TARGET_FIELD_MISSING
		// with field "price" gives "Mapped to non existing output metadata field: price".
		if (validity == ValidityType.VALID) {
			return null;
		} else {
			switch (validity) {
			case GENERATED_KEY_MISSING:
				if (missingFieldName == null) {
					return "Generated key does not exist.";
				} else {
					return "Mapped to non existing generated key: " + missingFieldName;
				}
			case INPUT_FIELD_MISSING:
				if (missingFieldName == null) {
					return "Field from input metadata does not exist.";
				} else {
					return "Mapped to non existing input metadata field: " + missingFieldName;
				}
			case PARENT_FIELD_MISSING:
				if (missingFieldName == null) {
					return "Parent key does not exist.";
				} else {
					return "Mapped to non existing parent key: " + missingFieldName;
				}
			case TARGET_FIELD_MISSING:
				if (missingFieldName == null) {
					return "Output metadata field does not exist.";
				} else {
					return "Mapped to non existing output metadata field: " + missingFieldName;
				}
			case INPUT_SEQUENCE_MISSING:
				if (missingFieldName == null) {
					return "Source sequence does not exist.";
				} else {
					return "Mapped to non existing sequence: " + missingFieldName;
				}
			}
		}
		
		// Reached only if the switch matches no case.
		return null;
	}
	
	
	
	
	
	
	
}
