// Stand-in for the engine's EnabledEnum: a component's enabled state as written in graphs.
package org.aldetec.enums;

public enum EnabledEnum {
	ENABLED("enabled"), DISABLED("disabled"), PASS_THROUGH("passThrough");

	private final String id;

	EnabledEnum(String id) {
		this.id = id;
	}

	public static EnabledEnum fromString(String id) {
		for (EnabledEnum e : values()) {
			if (e.id.equalsIgnoreCase(id) || e.name().equalsIgnoreCase(id)) return e;
		}
		return null;
	}

	@Override
	public String toString() {
		return id;
	}
}
