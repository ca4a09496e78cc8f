// Stand-in for the engine's SimpleSequence: a sequence with start, step and cache size whose values live in a file.
package org.aldetec.sequence;

import org.aldetec.graph.TransformationGraph;

public class SimpleSequence extends PrimitiveSequence {
	private final String fileName;
	private final int cached;

	public SimpleSequence(String id, TransformationGraph graph, String name, String fileName, long start, int step, int cached) {
		super(id, graph, name);
		this.fileName = fileName;
		this.start = this.value = start;
		this.step = step;
		this.cached = cached;
	}
	public String getFileName() { return fileName; }
	public int getCached() { return cached; }
}
