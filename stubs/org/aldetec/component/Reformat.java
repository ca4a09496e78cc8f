// Stand-in for the engine's Reformat: the Reformat component: its transform attribute; no engine runs it.
package org.aldetec.component;

import org.aldetec.graph.Node;

public class Reformat extends Node {
	private final DataRecordTransform transformation;

	public Reformat(String id, DataRecordTransform transformation) {
		super(id);
		this.transformation = transformation;
	}
	public static String getTransformAttributeName() { return "transform"; }
	public String getType() { return "REFORMAT"; }
}
