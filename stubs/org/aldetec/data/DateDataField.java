// Stand-in for the engine's DateDataField: a java.util.Date value, parsed and printed with the field's date format.
package org.aldetec.data;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.aldetec.data.primitive.NumericFormat;
import org.aldetec.metadata.DataFieldMetadata;

public class DateDataField extends DataField {

	private final SimpleDateFormat format;

	public DateDataField(DataFieldMetadata metadata) {
		super(metadata);
		String f = metadata.getFormat();
		format = new SimpleDateFormat(f == null || f.isEmpty() ? Defaults.DEFAULT_DATETIME_FORMAT : f, NumericFormat.toLocale(metadata.getLocaleStr()));
		format.setLenient(false);
	}

	@Override
	protected Object parse(String text) throws Exception {
		return format.parse(text.trim());
	}

	@Override
	protected Object convert(Object o) throws Exception {
		return o instanceof Date ? o : parse(o.toString());
	}

	@Override
	protected String format(Object o) {
		return format.format((Date) o);
	}

	@Override
	public Date getValue() {
		return (Date) value;
	}
}
