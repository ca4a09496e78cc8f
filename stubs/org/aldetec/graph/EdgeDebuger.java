// Stand-in for the engine's EdgeDebuger: reader of the engine's edge debug files; no engine is present, so there are none to read.
package org.aldetec.graph;

import java.io.IOException;

import org.aldetec.data.DataRecord;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.runtime.EngineInitializer;

public class EdgeDebuger {
	public EdgeDebuger(TransformationGraph graph, String debugFile, boolean readMode) { }
	public void init() throws ComponentNotReadyException, IOException, InterruptedException {
		throw new ComponentNotReadyException(EngineInitializer.NO_ENGINE);
	}
	public int readRecord(DataRecord record) throws IOException, InterruptedException { return -2; }
	public void close() { }
}
