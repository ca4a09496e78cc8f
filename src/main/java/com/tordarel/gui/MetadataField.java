package com.tordarel.gui;

/**
 * Position of a field value in sample data: 1-based record (line) number and 0-based field index. Equal positions are equal.
 */
public class MetadataField {

	private final int record;
	private final int field;

	public MetadataField(int record, int field) {
		this.record = record;
		this.field = field;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MetadataField && ((MetadataField) obj).record == record && ((MetadataField) obj).field == field;
	}

	@Override
	public int hashCode() {
		// Consistent with equals. (1,31) and (2,0) both hash to 62 but stay unequal.
		return 31 * record + field;
	}
}
