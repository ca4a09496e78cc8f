// Stand-in for the engine's DataRecordMetadata: a record's metadata (its fields, record type, delimiters, sizes, properties).
package org.aldetec.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.aldetec.data.DataRecordNature;
import org.aldetec.util.primitive.TypedProperties;

public class DataRecordMetadata implements Iterable<DataFieldMetadata> {

	public static final char DELIMITED_RECORD = 'D', FIXEDLEN_RECORD = 'F', MIXED_RECORD = 'M';

	private final List<DataFieldMetadata> fields = new ArrayList<DataFieldMetadata>();
	private String name, label, description, fieldDelimiter, recordDelimiter, localeStr, nullValue, collatorSensitivity, keyFieldNames;
	private char recType;
	private int recordSize = -1, skipSourceRows = -1;
	private boolean quotedStrings, eofAsDelimiter;
	private Character quoteChar;
	private DataRecordNature nature = DataRecordNature.DATA_RECORD;
	private TypedProperties recordProperties = new TypedProperties();

	public DataRecordMetadata(String name) {
		this(name, DELIMITED_RECORD);
	}

	public DataRecordMetadata(String name, char recType) {
		this.name = name;
		this.recType = recType;
	}

	public DataRecordMetadata duplicate() {
		DataRecordMetadata r = new DataRecordMetadata(name, recType);
		r.label = label; r.description = description; r.fieldDelimiter = fieldDelimiter; r.recordDelimiter = recordDelimiter;
		r.localeStr = localeStr; r.nullValue = nullValue; r.collatorSensitivity = collatorSensitivity; r.keyFieldNames = keyFieldNames;
		r.recordSize = recordSize; r.skipSourceRows = skipSourceRows; r.quotedStrings = quotedStrings; r.eofAsDelimiter = eofAsDelimiter;
		r.quoteChar = quoteChar; r.nature = nature;
		r.recordProperties.putAll(recordProperties);
		for (DataFieldMetadata f : fields) r.addField(f.duplicate());
		return r;
	}

	public void addField(DataFieldMetadata field) {
		field.setDataRecordMetadata(this, fields.size());
		fields.add(field);
	}

	public void delField(String fieldName) {
		int i = getFieldPosition(fieldName);
		if (i >= 0) delField(i);
	}

	public void delField(int index) {
		fields.remove(index);
		for (int i = index; i < fields.size(); i++) fields.get(i).setDataRecordMetadata(this, i);
	}

	public DataFieldMetadata getField(int index) {
		return index >= 0 && index < fields.size() ? fields.get(index) : null;
	}

	public DataFieldMetadata getField(String fieldName) {
		return getField(getFieldPosition(fieldName));
	}

	public DataFieldMetadata[] getFields() {
		return fields.toArray(new DataFieldMetadata[0]);
	}

	@Override
	public Iterator<DataFieldMetadata> iterator() {
		return fields.iterator();
	}

	public int getNumFields() {
		return fields.size();
	}

	public int getFieldPosition(String fieldName) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(fieldName)) return i;
		}
		return -1;
	}

	public int getFieldPositionByLabel(String fieldLabel) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getLabelOrName().equals(fieldLabel)) return i;
		}
		return -1;
	}

	public char getFieldType(int index) {
		return fields.get(index).getType();
	}

	public char getFieldType(String fieldName) {
		return getFieldType(getFieldPosition(fieldName));
	}

	public String[] getFieldNamesArray() {
		String[] result = new String[fields.size()];
		for (int i = 0; i < result.length; i++) result[i] = fields.get(i).getName();
		return result;
	}

	public Map<String, Integer> getFieldNamesMap() {
		Map<String, Integer> result = new LinkedHashMap<String, Integer>();
		for (DataFieldMetadata f : fields) result.put(f.getName(), f.getNumber());
		return result;
	}

	public boolean hasFieldOfUnknownType() {
		for (DataFieldMetadata f : fields) if (f.isUnknownType()) return true;
		return false;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public String getLabelOrName() { return label == null || label.isEmpty() ? name : label; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public char getRecType() { return recType; }
	public void setRecType(char recType) { this.recType = recType; }
	public String getFieldDelimiter() { return fieldDelimiter; }
	public void setFieldDelimiter(String fieldDelimiter) { this.fieldDelimiter = fieldDelimiter; }
	public String getRecordDelimiter() { return recordDelimiter; }
	public void setRecordDelimiter(String recordDelimiter) { this.recordDelimiter = recordDelimiter; }

	/** Each field's first delimiter, for the last field the record delimiter if it has none. */
	public String[] getFieldDelimiters() {
		String[] result = new String[fields.size()];
		for (int i = 0; i < result.length; i++) {
			String[] d = fields.get(i).getDelimiters();
			result[i] = d != null ? d[0] : i == result.length - 1 && getRecordDelimiters() != null ? getRecordDelimiters()[0] : null;
		}
		return result;
	}

	/** The alternative record delimiters, decoded; null when none is set. */
	public String[] getRecordDelimiters() {
		return recordDelimiter == null || recordDelimiter.isEmpty() ? null : splitDelimiters(recordDelimiter);
	}

	public boolean isSpecifiedRecordDelimiter() {
		return recordDelimiter != null && !recordDelimiter.isEmpty();
	}

	public boolean containsCarriageReturnInDelimiters() {
		if (recordDelimiter != null && splitJoined(recordDelimiter).contains("\r")) return true;
		for (DataFieldMetadata f : fields) {
			if (f.getDelimiter() != null && splitJoined(f.getDelimiter()).contains("\r")) return true;
		}
		return false;
	}

	private static String splitJoined(String delimiters) {
		return String.join("", splitDelimiters(delimiters));
	}

	/** Splits "\\|"-separated alternatives and decodes the \n, \r, \t, \\ escapes. */
	public static String[] splitDelimiters(String delimiters) {
		String[] result = delimiters.split("\\\\\\|");
		for (int i = 0; i < result.length; i++) {
			result[i] = result[i].replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t").replace("\\\\", "\\");
		}
		return result;
	}

	public int getRecordSize() { return recordSize; }
	public void setRecordSize(int recordSize) { this.recordSize = recordSize; }
	public int getSkipSourceRows() { return skipSourceRows; }
	public void setSkipSourceRows(int skipSourceRows) { this.skipSourceRows = skipSourceRows; }
	public boolean isQuotedStrings() { return quotedStrings; }
	public void setQuotedStrings(boolean quotedStrings) { this.quotedStrings = quotedStrings; }
	public Character getQuoteChar() { return quoteChar; }
	public void setQuoteChar(Character quoteChar) { this.quoteChar = quoteChar; }
	public boolean isEofAsDelimiter() { return eofAsDelimiter; }
	public void setEofAsDelimiter(boolean eofAsDelimiter) { this.eofAsDelimiter = eofAsDelimiter; }
	public String getLocaleStr() { return localeStr; }
	public void setLocaleStr(String localeStr) { this.localeStr = localeStr; }
	public String getNullValue() { return nullValue; }
	public void setNullValue(String nullValue) { this.nullValue = nullValue; }
	public String getCollatorSensitivity() { return collatorSensitivity; }
	public void setCollatorSensitivity(String collatorSensitivity) { this.collatorSensitivity = collatorSensitivity; }
	public String getKeyFieldNames() { return keyFieldNames; }
	public void setKeyFieldNames(String keyFieldNames) { this.keyFieldNames = keyFieldNames; }
	public DataRecordNature getNature() { return nature; }
	public void setNature(DataRecordNature nature) { this.nature = nature; }
	public TypedProperties getRecordProperties() { return recordProperties; }
	public void setRecordProperties(TypedProperties recordProperties) { this.recordProperties = recordProperties; }

	public String getProperty(String key) {
		return recordProperties.getProperty(key);
	}

	@Override
	public String toString() {
		return name + Arrays.toString(getFieldNamesArray());
	}
}
