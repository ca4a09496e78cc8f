// Stand-in for the engine's GraphConfigurationException: a graph whose configuration is invalid.
package org.aldetec.exception;

public class GraphConfigurationException extends AldetecException {
	public GraphConfigurationException(String message) { super(message); }
	public GraphConfigurationException(String message, Throwable cause) { super(message, cause); }
}
