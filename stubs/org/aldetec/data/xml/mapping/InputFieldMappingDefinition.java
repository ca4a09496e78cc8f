// Stand-in for the engine's InputFieldMappingDefinition: <FieldMapping inputField=".." outputField=".."/>.
package org.aldetec.data.xml.mapping;

public class InputFieldMappingDefinition extends XMLMappingDefinition {

	private final String inputField, outputField;

	public InputFieldMappingDefinition(String inputField, String outputField) {
		this.inputField = inputField;
		this.outputField = outputField;
	}

	public String getInputField() { return inputField; }
	public String getOutputField() { return outputField; }
}
