// Stand-in for the engine's InputPort: the reading end of an edge.
package org.aldetec.graph;

import org.aldetec.data.DataRecord;
import org.aldetec.metadata.DataRecordMetadata;

public interface InputPort {
	DataRecordMetadata getMetadata();
	DataRecord readRecord(DataRecord record) throws Exception;
}
