// Stand-in for the engine's AggregationException: an aggregation mapping or function that is not valid.
package org.aldetec.component.aggregate;

public class AggregationException extends Exception {
	public AggregationException(String message) { super(message); }
	public AggregationException(String message, Throwable cause) { super(message, cause); }
	public AggregationException(Throwable cause) { super(cause); }
}
