// Stand-in for the engine's CTL data type.
package org.aldetec.ctl.data;

public class TLType {

	public static final TLType NULL = new TLType("null");

	private final String name;

	private TLType(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
