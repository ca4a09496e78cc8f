// Stand-in for the engine's XMLMappingDefinitionParser: reads an XML reader mapping (<Mappings> with <TypeOverride>,
// nested <Mapping> and <FieldMapping> elements) into definitions, collecting the problems found.
package org.aldetec.data.xml.mapping.parser;

import java.util.ArrayList;
import java.util.List;

import org.aldetec.data.xml.mapping.InputFieldMappingDefinition;
import org.aldetec.data.xml.mapping.TypeOverrideDefinition;
import org.aldetec.data.xml.mapping.XMLElementMappingDefinition;
import org.aldetec.data.xml.mapping.XMLMappingContext;
import org.aldetec.data.xml.mapping.XMLMappingDefinition;
import org.aldetec.data.xml.mapping.XMLMappingsDefinition;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLMappingDefinitionParser {

	public static class XMLMappingParseResult<T extends XMLMappingDefinition> {
		private final T mapping;
		private final List<String> errors;

		XMLMappingParseResult(T mapping, List<String> errors) {
			this.mapping = mapping;
			this.errors = errors;
		}

		public boolean isSuccessful() { return errors.isEmpty(); }
		public List<String> getErrors() { return errors; }
		public T getMapping() { return mapping; }
	}

	private final XMLMappingContext context;

	public XMLMappingDefinitionParser(XMLMappingContext context) {
		this.context = context;
	}

	public XMLMappingParseResult<XMLMappingsDefinition> parseMappings(Element root) throws XMLMappingDefinitionParseException {
		if (!"Mappings".equals(root.getNodeName())) throw new XMLMappingDefinitionParseException("Root element must be Mappings, not " + root.getNodeName());
		XMLMappingsDefinition mappings = new XMLMappingsDefinition();
		List<String> errors = new ArrayList<String>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element e = (Element) n;
			if ("TypeOverride".equals(e.getNodeName())) {
				TypeOverrideDefinition t = new TypeOverrideDefinition();
				t.setElementPath(e.getAttribute("elementPath"));
				t.setOverridingType(e.getAttribute("overridingType"));
				mappings.getTypeOverrides().put(t.getElementPath(), t);
			} else {
				parseChild(e, mappings, errors);
			}
		}
		return new XMLMappingParseResult<XMLMappingsDefinition>(mappings, errors);
	}

	private void parseChild(Element e, XMLMappingDefinition parent, List<String> errors) {
		if ("FieldMapping".equals(e.getNodeName()) && parent instanceof XMLElementMappingDefinition) {
			parent.getChildren().add(new InputFieldMappingDefinition(attr(e, "inputField"), attr(e, "outputField")));
		} else if ("Mapping".equals(e.getNodeName())) {
			ElementMapping m = new ElementMapping(e, errors);
			parent.getChildren().add(m);
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) parseChild((Element) n, m, errors);
			}
		} else {
			errors.add("Unexpected element " + e.getNodeName());
		}
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static class ElementMapping extends XMLElementMappingDefinition {
		ElementMapping(Element e, List<String> errors) {
			elementNameSource = attr(e, "element");
			if (elementNameSource == null) errors.add("Mapping without element attribute");
			outputPort = number(e, "outPort", -1, errors);
			templateNestedDepth = number(e, "nestedDepth", -1, errors);
			usingParentRecord = Boolean.parseBoolean(attr(e, "useParentRecord"));
			implicit = !"false".equalsIgnoreCase(attr(e, "implicit"));
			parentKeySource = attr(e, "parentKey");
			generatedKeySource = attr(e, "generatedKey");
			sequenceField = attr(e, "sequenceField");
			sequenceID = attr(e, "sequenceId");
			skipRecordsCountSource = attr(e, "skipRows");
			recordCountSource = attr(e, "numRecords");
			templateID = attr(e, "templateId");
			templateReference = attr(e, "templateRef");
			xmlElementsSource = attr(e, "xmlFields");
			outputFieldsSource = attr(e, "cloverFields");
			if (xmlElementsSource != null && outputFieldsSource != null && xmlElementsSource.split(";").length != outputFieldsSource.split(";").length) {
				errors.add("Mapping of " + elementNameSource + ": xmlFields and cloverFields differ in length");
			}
		}

		private static int number(Element e, String name, int defaultValue, List<String> errors) {
			String v = attr(e, name);
			if (v == null) return defaultValue;
			try {
				return Integer.parseInt(v.trim());
			} catch (NumberFormatException ex) {
				errors.add(name + " of " + attr(e, "element") + " is not a number: " + v);
				return defaultValue;
			}
		}
	}
}
