// Stand-in for the engine's RecordFilterFactory: filters from CTL expressions; the CTL engine is not present, so none can be made.
package org.aldetec.component;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.graph.runtime.EngineInitializer;
import org.aldetec.metadata.DataRecordMetadata;
import org.apache.commons.logging.Log;

public class RecordFilterFactory {
	public static RecordFilter createFilter(String filterExpression, DataRecordMetadata metadata, TransformationGraph graph, String id, Log logger) throws ComponentNotReadyException {
		throw new ComponentNotReadyException(EngineInitializer.NO_ENGINE + " Filter expressions cannot be evaluated.");
	}
}
