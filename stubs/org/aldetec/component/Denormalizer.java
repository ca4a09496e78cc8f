// Stand-in for the engine's Denormalizer: the Denormalizer component's transform attribute.
package org.aldetec.component;

public class Denormalizer {
	public static String getTransformAttributeName() { return "denormalize"; }
}
