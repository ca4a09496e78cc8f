// Stand-in for the engine's Node: a graph component: id, ports, graph and enabled state; subclasses do the work.
package org.aldetec.graph;

import java.util.Map;
import java.util.TreeMap;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.ConfigurationStatus;

public abstract class Node {
	protected final String id;
	protected final Map<Integer, InputPort> inPorts = new TreeMap<Integer, InputPort>();
	protected final Map<Integer, Edge> outPorts = new TreeMap<Integer, Edge>();
	protected volatile boolean runIt = true;
	private TransformationGraph graph;
	private String enabled = "enabled";
	private boolean initialized;

	public Node(String id) { this.id = id; }
	public Node(String id, TransformationGraph graph) { this(id); this.graph = graph; }

	/** Components are run by the engine, which is not present. */
	public Result execute() throws Exception { throw new IllegalStateException(org.aldetec.graph.runtime.EngineInitializer.NO_ENGINE); }
	public abstract String getType();

	public void init() throws ComponentNotReadyException { initialized = true; }
	public boolean isInitialized() { return initialized; }
	public ConfigurationStatus checkConfig(ConfigurationStatus status) { return status; }
	public String getId() { return id; }
	public TransformationGraph getGraph() { return graph; }
	public void setGraph(TransformationGraph graph) { this.graph = graph; }
	public void setEnabled(String enabled) { this.enabled = enabled; }
	public String getEnabled() { return enabled; }
	public InputPort getInputPort(int index) { return inPorts.get(index); }
	public void addInputPort(int index, InputPort port) { inPorts.put(index, port); }
	public void addOutputPort(int index, Edge port) { outPorts.put(index, port); }
	public void broadcastEOF() { }
	public void free() { }
}
