// Stand-in for the engine's string value of the older transformation language.
package org.aldetec.interpreter.data;

public class TLStringValue {

	private final String value;

	public TLStringValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
