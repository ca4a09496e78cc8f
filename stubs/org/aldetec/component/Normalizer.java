// Stand-in for the engine's Normalizer: the Normalizer component's transform attribute.
package org.aldetec.component;

public class Normalizer {
	public static String getTransformAttributeName() { return "normalize"; }
}
