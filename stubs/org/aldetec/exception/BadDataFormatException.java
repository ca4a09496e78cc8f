// Stand-in for the engine's BadDataFormatException: a value that does not match its field's format.
package org.aldetec.exception;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Iterates over itself and the exceptions of the other bad values of the same record. */
public class BadDataFormatException extends RuntimeException implements Iterable<BadDataFormatException> {
	private BadDataFormatException next;
	private CharSequence offendingValue;
	private int fieldNumber = -1;
	private int recordNumber = -1;

	public BadDataFormatException(String message) { super(message); }
	public BadDataFormatException(String message, CharSequence offendingValue) { super(message); this.offendingValue = offendingValue; }
	public BadDataFormatException(String message, Throwable cause) { super(message, cause); }
	public CharSequence getOffendingValue() { return offendingValue; }
	public void setOffendingValue(CharSequence offendingValue) { this.offendingValue = offendingValue; }
	public int getFieldNumber() { return fieldNumber; }
	public void setFieldNumber(int fieldNumber) { this.fieldNumber = fieldNumber; }
	/** 1-based number of the record the value is in. */
	public int getRecordNumber() { return recordNumber; }
	public void setRecordNumber(int recordNumber) { this.recordNumber = recordNumber; }

	public void setNextException(BadDataFormatException e) {
		if (next == null) next = e; else next.setNextException(e);
	}

	public Iterator<BadDataFormatException> iterator() {
		List<BadDataFormatException> all = new ArrayList<BadDataFormatException>();
		for (BadDataFormatException e = this; e != null; e = e.next) all.add(e);
		return all.iterator();
	}
}
