/*
 * Holds one named parameter with a one-character type and a value. The name and type are fixed at
 * construction, and only the value can be replaced.
 */
package com.tordarel.gui.editors.transform;

class ParameterEntry {

	private String parameterName;
	private char type;
	private String value;
	
	public ParameterEntry(String para, char type, String value) {
		this.parameterName = para;
		this.type = type;
		this.value = value;
	}

	public String getParameterName() {
		return parameterName;
	}
	public char getType() {
		return type;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
