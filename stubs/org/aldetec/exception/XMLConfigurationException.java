// Stand-in for the engine's XMLConfigurationException: an XML definition that cannot be read.
package org.aldetec.exception;

public class XMLConfigurationException extends AldetecException {
	public XMLConfigurationException(String message) { super(message); }
	public XMLConfigurationException(String message, Throwable cause) { super(message, cause); }
}
