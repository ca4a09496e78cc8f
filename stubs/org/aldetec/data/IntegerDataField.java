// Stand-in for the engine's IntegerDataField: an int value.
package org.aldetec.data;

import org.aldetec.metadata.DataFieldMetadata;

public class IntegerDataField extends NumericDataField {

	public IntegerDataField(DataFieldMetadata metadata) {
		super(metadata);
	}

	@Override
	protected Object parse(String text) throws Exception {
		return format == null ? Integer.valueOf(text.trim()) : format.parse(text.trim()).intValue();
	}

	@Override
	protected Object convert(Object o) throws Exception {
		return o instanceof Number ? ((Number) o).intValue() : parse(o.toString());
	}
}
