// Stand-in for the engine's WatchDog: the engine's graph supervisor; no engine is present, so it never runs a graph.
package org.aldetec.graph.runtime;

import org.aldetec.graph.TransformationGraph;

public class WatchDog {
	private final TransformationGraph graph;

	public WatchDog(TransformationGraph graph, GraphRuntimeContext runtimeContext) {
		this.graph = graph;
		graph.setWatchDog(this);
	}
	public void abort() { }
	public String getErrorMessage() { return EngineInitializer.NO_ENGINE; }
	public Throwable getCauseException() { return new IllegalStateException(EngineInitializer.NO_ENGINE); }
}
