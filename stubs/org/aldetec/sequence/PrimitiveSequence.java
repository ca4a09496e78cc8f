// Stand-in for the engine's PrimitiveSequence: a sequence kept in memory, counting from 0 by 1.
package org.aldetec.sequence;

import org.aldetec.data.sequence.Sequence;
import org.aldetec.graph.TransformationGraph;

public class PrimitiveSequence implements Sequence {
	protected final String id, name;
	protected long start, value;
	protected int step = 1;

	public PrimitiveSequence(String id, TransformationGraph graph, String name) {
		this.id = id;
		this.name = name;
	}
	public String getId() { return id; }
	public String getName() { return name; }
	public long currentValueLong() { return value; }
	public long nextValueLong() {
		long v = value;
		value += step;
		return v;
	}
	public void resetValue() { value = start; }
}
