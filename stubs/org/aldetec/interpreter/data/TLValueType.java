// Stand-in for the engine's value types of the older transformation language.
package org.aldetec.interpreter.data;

public enum TLValueType {
	NULL("null");

	private final String name;

	TLValueType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
