// Stand-in for the engine's BadDataFormatException: a value that does not match its field's format.
package org.aldetec.exception;

public class BadDataFormatException extends RuntimeException {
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
}
