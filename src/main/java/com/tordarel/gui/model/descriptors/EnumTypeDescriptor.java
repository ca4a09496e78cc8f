/*
 * Maps a fixed list of values to display labels for an enumerated property type. Each add call
 * appends one record both to an ordered list and to a value-keyed map. Lookups by value use the
 * map, and lookups by position or label use the list.
 */
package com.tordarel.gui.model.descriptors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class EnumTypeDescriptor extends BasicTypeDescriptor {

	/**
	 * The index is the record's position in the records list when it was added, so it matches the
	 * idx accepted by getValue and getDisplayValue.
	 */
	private static class EnumRecord {
		final java.lang.Object value;
		final String displayValue;
		final int index;

		public EnumRecord(java.lang.Object value, String displayValue, int idx) {
			this.value = value;
			this.displayValue = displayValue;
			this.index = idx;
		}
	}

	private final HashMap recordsByValue = new HashMap();
	private final ArrayList records = new ArrayList();

	public EnumTypeDescriptor(Class type) {
		super(type);
	}

	public EnumTypeDescriptor(Class type, Properties properties) {
		super(type, properties);
	}

	public EnumTypeDescriptor(String name, Class type, Properties properties) {
		super(name, type, properties);
	}

	/**
	 * The index is the list size before the append, so the first entry gets 0 and the second gets
	 * 1. If an equal value is added twice, both records stay in the list but the map keeps only
	 * the later one. Returns this so calls can be chained.
	 */
	public EnumTypeDescriptor add(java.lang.Object value, String displayValue) {
		EnumRecord rec = new EnumRecord(value, displayValue, records.size());
		recordsByValue.put(value, rec);
		records.add(rec);
		return this;
	}

	public String getDisplayValue(java.lang.Object value) {
		EnumRecord rec = (EnumRecord) recordsByValue.get(value);
		return rec != null ? rec.displayValue : null;
	}

	public int getIndex(java.lang.Object value) {
		EnumRecord rec = (EnumRecord) recordsByValue.get(value);
		return rec != null ? rec.index : -1;
	}

	/**
	 * Scans in insertion order, so with duplicate labels the first one wins, and -1 is returned
	 * when no label matches.
	 */
	public int getIndexDisplayValue(String displayValue) {
		for (Iterator it = records.iterator(); it.hasNext();) {
			EnumRecord rec = (EnumRecord) it.next();
			if (rec.displayValue.equals(displayValue)) return rec.index;
		}
		return -1;
	}

	public int getCount() {
		return records.size();
	}

	/**
	 * An idx outside 0..getCount()-1 makes the list throw.
	 */
	public java.lang.Object getValue(int idx) {
		EnumRecord rec = (EnumRecord) records.get(idx);
		return rec.value;
	}

	public String getDisplayValue(int idx) {
		EnumRecord rec = (EnumRecord) records.get(idx);
		return rec.displayValue;
	}
}
