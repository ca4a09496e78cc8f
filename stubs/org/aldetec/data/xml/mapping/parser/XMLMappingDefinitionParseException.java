// Stand-in for the engine's XMLMappingDefinitionParseException.
package org.aldetec.data.xml.mapping.parser;

public class XMLMappingDefinitionParseException extends Exception {

	public XMLMappingDefinitionParseException(String message) {
		super(message);
	}
}
