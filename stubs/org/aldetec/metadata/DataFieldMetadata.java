// Stand-in for the engine's DataFieldMetadata: one field of a record's metadata (name, type, delimiter or size, format, ...).
package org.aldetec.metadata;

import org.aldetec.data.DataField;
import org.aldetec.data.DataFieldFactory;
import org.aldetec.data.Defaults;
import org.aldetec.data.primitive.NumericFormat;
import org.aldetec.util.formatter.DateFormatter;
import org.aldetec.util.formatter.DateFormatterFactory;
import org.aldetec.util.primitive.TypedProperties;

public class DataFieldMetadata {

	public static final char STRING_FIELD = 'S', DATE_FIELD = 'D', DATETIME_FIELD = 'T', NUMERIC_FIELD = 'N', INTEGER_FIELD = 'i',
			LONG_FIELD = 'l', DECIMAL_FIELD = 'd', BYTE_FIELD = 'B', CBYTE_FIELD = 'Z', BOOLEAN_FIELD = 'b';

	private DataRecordMetadata dataRecordMetadata;
	private int number;
	private String name, label, description, delimiter, format, defaultValueStr, autoFilling, nullValue, collatorSensitivity;
	String localeStr; // own locale; getLocaleStr() falls back to the record's
	private DataFieldType dataType = DataFieldType.STRING;
	private DataFieldContainerType containerType = DataFieldContainerType.SINGLE;
	private int size, shift;
	private boolean nullable = true, eofAsDelimiter, trim;
	private boolean unknownType; // read from a database column whose type maps to no field type (SQLUtil.dbMetadata2jetel)
	private TypedProperties fieldProperties = new TypedProperties();

	public DataFieldMetadata(String name, DataFieldType type, String delimiter) {
		this.name = name;
		this.dataType = type;
		this.delimiter = delimiter;
	}

	public DataFieldMetadata(String name, DataFieldType type, int size) {
		this(name, type, (String) null);
		this.size = size;
	}

	public DataFieldMetadata(String name, char type, String delimiter) {
		this(name, DataFieldType.fromChar(type), delimiter);
	}

	public DataFieldMetadata(String name, char type, int size) {
		this(name, DataFieldType.fromChar(type), size);
	}

	public DataFieldMetadata(String name, String delimiter) {
		this(name, DataFieldType.STRING, delimiter);
	}

	public DataFieldMetadata(String name, int size) {
		this(name, DataFieldType.STRING, size);
	}

	public DataFieldMetadata duplicate() {
		DataFieldMetadata f = new DataFieldMetadata(name, dataType, delimiter);
		f.label = label; f.description = description; f.format = format; f.localeStr = localeStr; f.defaultValueStr = defaultValueStr;
		f.autoFilling = autoFilling; f.nullValue = nullValue; f.collatorSensitivity = collatorSensitivity; f.containerType = containerType;
		f.size = size; f.shift = shift; f.nullable = nullable; f.eofAsDelimiter = eofAsDelimiter; f.trim = trim;
		f.fieldProperties.putAll(fieldProperties);
		return f;
	}

	public static String type2Str(char type) {
		return DataFieldType.fromChar(type).getName();
	}

	public DataRecordMetadata getDataRecordMetadata() { return dataRecordMetadata; }
	void setDataRecordMetadata(DataRecordMetadata record, int number) { this.dataRecordMetadata = record; this.number = number; }
	public int getNumber() { return number; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public String getLabelOrName() { return label == null || label.isEmpty() ? name : label; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public char getType() { return dataType.getObsoleteType(); }
	public void setType(char type) { this.dataType = DataFieldType.fromChar(type); }
	public String getTypeAsString() { return dataType.getName(); }
	public void setTypeAsString(String type) { this.dataType = DataFieldType.fromName(type); }
	public DataFieldType getDataType() { return dataType; }
	public boolean isUnknownType() { return unknownType; }
	public void setUnknownType(boolean unknownType) { this.unknownType = unknownType; }
	public void setDataType(DataFieldType dataType) { this.dataType = dataType; }
	public DataFieldContainerType getContainerType() { return containerType; }
	public void setContainerType(DataFieldContainerType containerType) { this.containerType = containerType; }

	/** The field's own delimiter; a delimited field without one uses the record's default. */
	public String getDelimiter() {
		if (delimiter == null && size == 0 && dataRecordMetadata != null) return dataRecordMetadata.getFieldDelimiter();
		return delimiter;
	}
	public String getDelimiterStr() { return delimiter; }
	public void setDelimiter(String delimiter) { this.delimiter = delimiter; }

	/** The alternative delimiters ("\\|" separated), with \n, \r, \t escapes decoded; null for a fixed-length field. */
	public String[] getDelimiters() {
		String d = getDelimiter();
		return d == null ? null : DataRecordMetadata.splitDelimiters(d);
	}

	public boolean isDelimited() { return size == 0; }
	public boolean isFixed() { return size > 0; }
	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }
	public int getShift() { return shift; }
	public void setShift(int shift) { this.shift = shift; }
	public boolean isEofAsDelimiter() { return eofAsDelimiter; }
	public void setEofAsDelimiter(boolean eofAsDelimiter) { this.eofAsDelimiter = eofAsDelimiter; }
	public boolean isTrim() { return trim; }
	public void setTrim(boolean trim) { this.trim = trim; }

	/** The format without its "java:"/"joda:"/"excel:"/"binary:" prefix. */
	public String getFormat() { return DataFieldFormatType.getFormat(getFormatStr()); }
	public String getFormatStr() { return format; }

	/** The format without its prefix if it is of the given type, else null. */
	public String getFormat(DataFieldFormatType type) { return getFormatType() == type ? getFormat() : null; }
	public void setFormatStr(String format) { this.format = format; }
	public boolean hasFormat() { return format != null && !format.isEmpty(); }
	public DataFieldFormatType getFormatType() { return DataFieldFormatType.getFormatType(format); }

	public String getLocaleStr() {
		return localeStr == null && dataRecordMetadata != null ? dataRecordMetadata.getLocaleStr() : localeStr;
	}
	public void setLocaleStr(String localeStr) { this.localeStr = localeStr; }
	public String getDefaultValueStr() { return defaultValueStr; }

	/** The default value parsed by the field's type; null without one. */
	public Object getDefaultValue() {
		if (defaultValueStr == null) return null;
		DataField f = DataFieldFactory.createDataField(this, false);
		f.fromString(defaultValueStr);
		return f.getValue();
	}

	public DateFormatter createDateFormatter() {
		String f = getFormat();
		return DateFormatterFactory.getFormatter(f == null || f.isEmpty() ? Defaults.DEFAULT_DATETIME_FORMAT : f, NumericFormat.toLocale(getLocaleStr()));
	}
	public void setDefaultValueStr(String defaultValueStr) { this.defaultValueStr = defaultValueStr; }
	public boolean isNullable() { return nullable; }
	public void setNullable(boolean nullable) { this.nullable = nullable; }
	public String getNullValue() { return nullValue; }
	public void setNullValue(String nullValue) { this.nullValue = nullValue; }
	public String getCollatorSensitivity() { return collatorSensitivity; }
	public void setCollatorSensitivity(String collatorSensitivity) { this.collatorSensitivity = collatorSensitivity; }
	public String getAutoFilling() { return autoFilling; }
	public void setAutoFilling(String autoFilling) { this.autoFilling = autoFilling; }
	public boolean isAutoFilled() { return autoFilling != null && !autoFilling.isEmpty(); }
	public TypedProperties getFieldProperties() { return fieldProperties; }

	@Override
	public String toString() {
		return name + " (" + dataType.toString(containerType) + ")";
	}
}
