// Stand-in for the engine's Partition: the Partition component's transform attribute.
package org.aldetec.component;

public class Partition {
	public static String getTransformAttributeName() { return "partition"; }
}
