// Stand-in for the engine's XMLElementMappingDefinition: a <Mapping element=".." outPort=".." ...> of an XML reader mapping.
package org.aldetec.data.xml.mapping;

public class XMLElementMappingDefinition extends XMLMappingDefinition {

	protected String elementNameSource, parentKeySource, generatedKeySource, sequenceField, sequenceID, skipRecordsCountSource, recordCountSource,
			templateID, templateReference, xmlElementsSource, outputFieldsSource;
	protected int outputPort = -1, templateNestedDepth = -1;
	protected boolean usingParentRecord, implicit = true;

	public String getElementNameSource() { return elementNameSource; }
	public int getOutputPort() { return outputPort; }
	public boolean isUsingParentRecord() { return usingParentRecord; }
	public boolean isImplicit() { return implicit; }
	public String getParentKeySource() { return parentKeySource; }
	public String getGeneratedKeySource() { return generatedKeySource; }
	public String getSequenceField() { return sequenceField; }
	public String getSequenceID() { return sequenceID; }
	public String getSkipRecordsCountSource() { return skipRecordsCountSource; }
	public int getSkipRecordsCount() { return Integer.parseInt(skipRecordsCountSource.trim()); }
	public String getRecordCountSource() { return recordCountSource; }
	public int getRecordCountLimit() { return Integer.parseInt(recordCountSource.trim()); }
	public String getTemplateID() { return templateID; }
	public String getTemplateReference() { return templateReference; }
	public int getTemplateNestedDepth() { return templateNestedDepth; }
	public String getXmlElementsSource() { return xmlElementsSource; }
	public String[] getXmlElements() { return xmlElementsSource.split(";"); }
	public String getOutputFieldsSource() { return outputFieldsSource; }
	public String[] getOutputFields() { return outputFieldsSource.split(";"); }
}
