// Stand-in for the engine's AbstractParserExceptionHandler: the handler a parser reports bad data to.
package org.aldetec.exception;

import org.aldetec.data.DataRecord;

public abstract class AbstractParserExceptionHandler {
	/** The bad value the parser reported last, until handle() deals with it. */
	protected BadDataFormatException exception;

	public abstract PolicyType getType();

	/** Deals with the pending exception: throw it to stop parsing, or clear it to go on. */
	protected abstract void handle();

	public void populateHandler(String message, DataRecord record, int recordNumber, int fieldNumber, CharSequence offendingValue, BadDataFormatException e) {
		exception = e;
	}

	public void handleException() {
		handle();
	}
}
