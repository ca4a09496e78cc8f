// Stand-in for the engine's LookupTable: a lookup table of a graph; its records can be iterated once initialised.
package org.aldetec.data.lookup;

import org.aldetec.data.DataRecord;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.TransformationGraph;

public interface LookupTable extends Iterable<DataRecord> {

	String getId();

	TransformationGraph getGraph();

	void setGraph(TransformationGraph graph);

	void init() throws ComponentNotReadyException;
}
