// Stand-in for the engine's TransformationGraph: the engine's graph: holds properties, metadata, phases, edges, connections, sequences, lookups and dictionary; no engine is present to run it.
package org.aldetec.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.aldetec.data.lookup.LookupTable;
import org.aldetec.data.sequence.Sequence;
import org.aldetec.database.IConnection;
import org.aldetec.exception.ConfigurationProblem;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.exception.GraphConfigurationException;
import org.aldetec.graph.dictionary.Dictionary;
import org.aldetec.graph.runtime.GraphRuntimeContext;
import org.aldetec.graph.runtime.WatchDog;
import org.aldetec.metadata.DataRecordMetadata;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransformationGraph {
	private final Properties graphProperties = new Properties();
	private final Map<String, DataRecordMetadata> metadata = new LinkedHashMap<String, DataRecordMetadata>();
	private final Map<String, IConnection> connections = new LinkedHashMap<String, IConnection>();
	private final List<Sequence> sequences = new ArrayList<Sequence>();
	private final List<LookupTable> lookupTables = new ArrayList<LookupTable>();
	private final List<Phase> phases = new ArrayList<Phase>();
	private final List<Edge> edges = new ArrayList<Edge>();
	private final Dictionary dictionary = new Dictionary();
	private GraphRuntimeContext runtimeContext = new GraphRuntimeContext();
	private WatchDog watchDog;
	private String id, name;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public boolean isInitialized() { return false; }
	public void free() { }
	public Log getLogger() { return LogFactory.getLog(TransformationGraph.class); }
	public void loadGraphProperties(Properties properties) { graphProperties.putAll(properties); }
	public Properties getGraphProperties() { return graphProperties; }
	public GraphRuntimeContext getRuntimeContext() { return runtimeContext; }
	public void setInitialRuntimeContext(GraphRuntimeContext runtimeContext) { this.runtimeContext = runtimeContext; }
	public WatchDog getWatchDog() { return watchDog; }
	public void setWatchDog(WatchDog watchDog) { this.watchDog = watchDog; }
	public Dictionary getDictionary() { return dictionary; }
	public void addDataRecordMetadata(Map<String, DataRecordMetadata> metadataMap) { metadata.putAll(metadataMap); }
	public String addDataRecordMetadata(String id, DataRecordMetadata recordMetadata) { metadata.put(id, recordMetadata); return id; }
	public DataRecordMetadata getDataRecordMetadata(String id) { return metadata.get(id); }
	public String getDataRecordMetadataByName(String name) {
		for (Map.Entry<String, DataRecordMetadata> e : metadata.entrySet()) {
			if (e.getValue().getName().equals(name)) return e.getKey();
		}
		return null;
	}
	public void addConnection(IConnection connection) { connections.put(connection.getId(), connection); }
	public IConnection getConnection(String id) { return connections.get(id); }
	public void addSequence(Sequence sequence) { sequences.add(sequence); }
	public void addLookupTable(LookupTable lookupTable) { lookupTables.add(lookupTable); }
	public LookupTable getLookupTable(String id) {
		for (LookupTable t : lookupTables) {
			if (t.getId().equals(id)) return t;
		}
		return null;
	}
	public void addPhase(Phase phase) throws GraphConfigurationException {
		phases.add(phase);
		for (Node node : phase.getNodes()) node.setGraph(this);
	}
	public Phase[] getPhases() { return phases.toArray(new Phase[phases.size()]); }
	public void addEdge(Edge edge) throws GraphConfigurationException { edges.add(edge); }
	public void addAllEdges(Collection<Edge> edges) throws GraphConfigurationException { this.edges.addAll(edges); }
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		if (status == null) status = new ConfigurationStatus();
		for (Phase phase : phases) {
			for (Node node : phase.getNodes()) node.checkConfig(status);
		}
		status.add(new ConfigurationProblem("No engine is present: the engine's own configuration checks were not run.",
				ConfigurationStatus.Severity.WARNING, getId(), ConfigurationStatus.Priority.NORMAL));
		return status;
	}
}
