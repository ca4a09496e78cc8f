package com.tordarel.gui;

import java.util.LinkedList;
import java.util.Queue;

import org.aldetec.exception.AbstractParserExceptionHandler;
import org.aldetec.exception.PolicyType;

/**
 * Parser exception handler that keeps parsing and queues the position of every value that could not be parsed.
 */
public class ParserErrorCollector extends AbstractParserExceptionHandler {

	/**
	 * Positions are kept in the order the errors were met.
	 */
	private final Queue<MetadataField> errors = new LinkedList<MetadataField>();

	@Override
	public PolicyType getType() {
		// Lenient, so parsing goes on past values that fail.
		return PolicyType.LENIENT;
	}

	@Override
	protected void handle() {
		errors.add(new MetadataField(exception.getRecordNumber(), exception.getFieldNumber()));
		// Only the position is kept; the exception is dropped once it is queued.
		exception = null;
	}

	/**
	 * @return the oldest collected error, removed from the queue, or null when none is left
	 */
	public MetadataField nextError() {
		return errors.poll();
	}
}
