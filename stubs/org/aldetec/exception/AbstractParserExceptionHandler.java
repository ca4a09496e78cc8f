// Stand-in for the engine's AbstractParserExceptionHandler: the handler a parser reports bad data to.
package org.aldetec.exception;

public abstract class AbstractParserExceptionHandler {
	public abstract PolicyType getType();
}
