/*
 * Identifies a field by its name, its input port number (0 unless set) and whether it belongs to
 * the parent metadata instead of an input port. All three values can be changed and all take part
 * in equals and hashCode, so changing one while the object sits in a hash-based set or map as a
 * key makes it unreachable there.
 */
package com.tordarel.gui;

public class FieldModel {
	private int inputPort = 0;
	private boolean parentField;
	private String fieldName;
	
	public FieldModel(String fieldName, boolean parentField) {
		this.fieldName = fieldName;
		this.parentField = parentField;

	}

	public int getInputPort() {
		return inputPort;
	}

	public void setInputPort(int inputPort) {
		this.inputPort = inputPort;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
	public void setParentField(boolean parentField) {
		this.parentField = parentField;
	}

	public boolean isParentField() {
		return parentField;
	}

	/** A field of an input port, as opposed to a field of the parent metadata. */
	public boolean isInput() {
		return !parentField;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fieldName == null) ? 0 : fieldName.hashCode());
		result = prime * result + inputPort;
		// 1231 and 1237 are the hash codes that Boolean gives for true and false.
		result = prime * result + (parentField ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass never equals a FieldModel.
		if (getClass() != obj.getClass())
			return false;
		FieldModel other = (FieldModel) obj;
		if (fieldName == null) {
			if (other.fieldName != null)
				return false;
		} else if (!fieldName.equals(other.fieldName))
			return false;
		if (inputPort != other.inputPort)
			return false;
		if (parentField != other.parentField)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "InputFieldModel [inputPort=" + inputPort + ", fieldName=" + fieldName + ", parentField=" + parentField + "]";
	}
	
	
}
