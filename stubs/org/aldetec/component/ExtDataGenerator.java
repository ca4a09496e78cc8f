// Stand-in for the engine's ExtDataGenerator: the data generator component's transform attribute.
package org.aldetec.component;

public class ExtDataGenerator {
	public static String getTransformAttributeName() { return "generate"; }
}
