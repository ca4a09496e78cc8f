// Stand-in for the engine's ContextProvider: the graph the current thread works for.
package org.aldetec.graph;

public class ContextProvider {
	private static final ThreadLocal<TransformationGraph> graph = new ThreadLocal<TransformationGraph>();

	public static void registerGraph(TransformationGraph g) { graph.set(g); }
	public static void unregister() { graph.remove(); }
	public static TransformationGraph getGraph() { return graph.get(); }
}
