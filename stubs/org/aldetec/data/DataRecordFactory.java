// Stand-in for the engine's DataRecordFactory.
package org.aldetec.data;

import org.aldetec.metadata.DataRecordMetadata;

public class DataRecordFactory {

	/** A new record of the metadata; callers init() it. */
	public static DataRecord newRecord(DataRecordMetadata metadata) {
		return new DataRecord(metadata);
	}
}
