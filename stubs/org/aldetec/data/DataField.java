// Stand-in for the engine's DataField: one value of a record, parsed from and printed to text by its field metadata.
package org.aldetec.data;

import org.aldetec.exception.BadDataFormatException;
import org.aldetec.metadata.DataFieldMetadata;

public abstract class DataField {

	protected final DataFieldMetadata metadata;
	protected Object value;

	protected DataField(DataFieldMetadata metadata) {
		this.metadata = metadata;
	}

	/** Converts non-empty text to this field's value type. */
	protected abstract Object parse(String text) throws Exception;

	/** Converts another value (number, date, ...) to this field's value type. */
	protected Object convert(Object o) throws Exception {
		return parse(o.toString());
	}

	protected String format(Object o) {
		return o.toString();
	}

	public DataFieldMetadata getMetadata() {
		return metadata;
	}

	public char getType() {
		return metadata.getType();
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object o) {
		if (o instanceof DataField) o = ((DataField) o).getValue();
		if (o == null) {
			setNull(true);
			return;
		}
		try {
			value = o instanceof CharSequence ? parse(o.toString()) : convert(o);
		} catch (Exception e) {
			throw new BadDataFormatException(metadata.getName() + ": cannot set value " + o, e);
		}
	}

	public void setValue(int o) {
		setValue((Object) o);
	}

	public boolean isNull() {
		return value == null;
	}

	public void setNull(boolean isNull) {
		if (isNull && !metadata.isNullable()) {
			throw new BadDataFormatException(metadata.getName() + " field can not be set to null! (nullable = false)");
		}
		if (isNull) value = null;
	}

	/** Sets the field from text; text equal to the null value (empty by default) makes it null. */
	public void fromString(CharSequence seq) {
		String text = seq == null ? null : seq.toString();
		String nullValue = metadata.getNullValue() == null ? "" : metadata.getNullValue();
		if (text == null || text.equals(nullValue) || (!(this instanceof StringDataField) && text.trim().isEmpty())) {
			setNull(true);
			return;
		}
		try {
			value = parse(text);
		} catch (Exception e) {
			throw new BadDataFormatException(metadata.getName() + " (" + metadata.getTypeAsString() + ") cannot be set to \"" + text + "\"", e);
		}
	}

	public void reset() {
		String def = metadata.getDefaultValueStr();
		if (def != null) fromString(def);
		else value = null;
	}

	public void copyFrom(DataField other) {
		value = other.value;
	}

	@Override
	public String toString() {
		return value == null ? "" : format(value);
	}
}
