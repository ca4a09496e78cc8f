// Stand-in for the engine's boolean value of the older transformation language.
package org.aldetec.interpreter.data;

public class TLBooleanValue {

	public static final TLBooleanValue TRUE = new TLBooleanValue(true);

	private final boolean value;

	private TLBooleanValue(boolean value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
