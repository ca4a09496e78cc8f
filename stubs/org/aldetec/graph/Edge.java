// Stand-in for the engine's Edge: a connection between two node ports carrying records of one metadata; no engine runs it, so it holds no records.
package org.aldetec.graph;

import org.aldetec.data.DataRecord;
import org.aldetec.metadata.DataRecordMetadata;

public class Edge implements InputPort {
	private final String id;
	private final DataRecordMetadata metadata;

	public Edge(String id, DataRecordMetadata metadata) {
		this.id = id;
		this.metadata = metadata;
	}
	public String getId() { return id; }
	public DataRecordMetadata getMetadata() { return metadata; }
	public DataRecord readRecord(DataRecord record) { return null; }
}
