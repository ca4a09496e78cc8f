// Stand-in for the engine's LongDataField: a long value.
package org.aldetec.data;

import org.aldetec.metadata.DataFieldMetadata;

public class LongDataField extends NumericDataField {

	public LongDataField(DataFieldMetadata metadata) {
		super(metadata);
	}

	@Override
	protected Object parse(String text) throws Exception {
		return format == null ? Long.valueOf(text.trim()) : format.parse(text.trim()).longValue();
	}

	@Override
	protected Object convert(Object o) throws Exception {
		return o instanceof Number ? ((Number) o).longValue() : parse(o.toString());
	}
}
