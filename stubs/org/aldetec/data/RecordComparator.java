// Stand-in for the engine's RecordComparator: orders records by the values of key fields (nulls first).
package org.aldetec.data;

import java.util.Comparator;

public class RecordComparator implements Comparator<DataRecord> {

	private final int[] keyFields;

	public RecordComparator(int[] keyFields) {
		this.keyFields = keyFields;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(DataRecord r1, DataRecord r2) {
		for (int i : keyFields) {
			Object v1 = r1.getField(i).getValue(), v2 = r2.getField(i).getValue();
			int c = v1 == null ? (v2 == null ? 0 : -1) : v2 == null ? 1
					: v1 instanceof Comparable ? ((Comparable) v1).compareTo(v2) : v1.toString().compareTo(v2.toString());
			if (c != 0) return c;
		}
		return 0;
	}
}
