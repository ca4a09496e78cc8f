// Stand-in for the engine's NumericDataField: a double value, parsed with the field's number format and locale if set.
package org.aldetec.data;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import org.aldetec.data.primitive.NumericFormat;
import org.aldetec.metadata.DataFieldMetadata;

public class NumericDataField extends DataField {

	protected final NumberFormat format;

	public NumericDataField(DataFieldMetadata metadata) {
		super(metadata);
		String f = metadata.getFormat();
		format = f == null || f.isEmpty() ? null : new DecimalFormat(f, new DecimalFormatSymbols(NumericFormat.toLocale(metadata.getLocaleStr())));
	}

	@Override
	protected Object parse(String text) throws Exception {
		return format == null ? Double.valueOf(text.trim()) : format.parse(text.trim()).doubleValue();
	}

	@Override
	protected Object convert(Object o) throws Exception {
		return o instanceof Number ? ((Number) o).doubleValue() : parse(o.toString());
	}

	@Override
	protected String format(Object o) {
		return format == null ? o.toString() : format.format(o);
	}
}
