// Stand-in for the engine's RecordKey: the key fields of a record, given by name or position.
package org.aldetec.data;

import org.aldetec.metadata.DataRecordMetadata;

public class RecordKey {

	private final DataRecordMetadata metadata;
	private String[] keyFieldNames;
	private int[] keyFields;

	public RecordKey(String[] keyFieldNames, DataRecordMetadata metadata) {
		this.keyFieldNames = keyFieldNames;
		this.metadata = metadata;
	}

	public RecordKey(int[] keyFields, DataRecordMetadata metadata) {
		this.keyFields = keyFields;
		this.metadata = metadata;
	}

	/** Resolves the key field names to positions; RuntimeException for a field the metadata lacks. */
	public void init() {
		if (keyFields != null) return;
		keyFields = new int[keyFieldNames.length];
		for (int i = 0; i < keyFields.length; i++) {
			keyFields[i] = metadata.getFieldPosition(keyFieldNames[i].trim());
			if (keyFields[i] < 0) throw new RuntimeException("Field " + keyFieldNames[i] + " does not exist in metadata " + metadata.getName());
		}
	}

	public int[] getKeyFields() {
		return keyFields;
	}

	/** Metadata of just the key fields, in key order. */
	public DataRecordMetadata generateKeyRecordMetadata() {
		DataRecordMetadata result = new DataRecordMetadata(metadata.getName() + "Key", metadata.getRecType());
		for (int index : keyFields) result.addField(metadata.getField(index).duplicate());
		return result;
	}
}
