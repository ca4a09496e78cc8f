// Stand-in for the engine's DataFieldFactory: creates the data field matching a field's type.
package org.aldetec.data;

import org.aldetec.metadata.DataFieldMetadata;

public class DataFieldFactory {

	public static DataField createDataField(DataFieldMetadata metadata, boolean plain) {
		switch (metadata.getDataType()) {
		case INTEGER: return new IntegerDataField(metadata);
		case LONG: return new LongDataField(metadata);
		case NUMBER: return new NumericDataField(metadata);
		case DECIMAL: return new DecimalDataField(metadata);
		case DATE: case DATETIME: return new DateDataField(metadata);
		case BYTE: case CBYTE: return new ByteDataField(metadata);
		case BOOLEAN: return new DataField(metadata) {
			@Override
			protected Object parse(String text) {
				if (text.trim().matches(Defaults.DEFAULT_REGEXP_TRUE_STRING)) return Boolean.TRUE;
				if (text.trim().matches(Defaults.DEFAULT_REGEXP_FALSE_STRING)) return Boolean.FALSE;
				throw new IllegalArgumentException("not a boolean: " + text);
			}
		};
		default: return new StringDataField(metadata);
		}
	}
}
