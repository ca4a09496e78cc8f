// Stand-in for the engine's RefResFlag: how a parameter reference is resolved (with or without turning escape sequences into special characters).
package org.aldetec.util.property;

public enum RefResFlag {
	REGULAR, SPEC_CHARACTERS_OFF
}
