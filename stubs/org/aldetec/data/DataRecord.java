// Stand-in for the engine's DataRecord: the values of one record, one data field per field of its metadata.
package org.aldetec.data;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import org.aldetec.metadata.DataRecordMetadata;

public class DataRecord implements Iterable<DataField> {

	private final DataRecordMetadata metadata;
	private DataField[] fields = new DataField[0];

	public DataRecord(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}

	public void init() {
		fields = new DataField[metadata.getNumFields()];
		for (int i = 0; i < fields.length; i++) fields[i] = DataFieldFactory.createDataField(metadata.getField(i), false);
		reset();
	}

	public void reset() {
		for (DataField f : fields) f.reset();
	}

	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	public int getNumFields() {
		return fields.length;
	}

	public DataField getField(int index) {
		return fields[index];
	}

	public DataField getField(String name) {
		int i = metadata.getFieldPosition(name);
		return i < 0 ? null : fields[i];
	}

	public void copyFrom(DataRecord other) {
		for (int i = 0; i < fields.length; i++) fields[i].copyFrom(other.fields[i]);
	}

	public DataRecord duplicate() {
		DataRecord copy = new DataRecord(metadata);
		copy.init();
		copy.copyFrom(this);
		return copy;
	}

	public boolean isNull() {
		for (DataField f : fields) {
			if (!f.isNull()) return false;
		}
		return true;
	}

	/** The size of the record's values as UTF-8 text. */
	public int getSizeSerialized() {
		int size = 0;
		for (DataField f : fields) size += f.toString().getBytes(StandardCharsets.UTF_8).length + 1;
		return size;
	}

	@Override
	public Iterator<DataField> iterator() {
		return Arrays.asList(fields).iterator();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (DataField f : fields) sb.append(f.getMetadata().getName()).append('=').append(f).append('\n');
		return sb.toString();
	}
}
