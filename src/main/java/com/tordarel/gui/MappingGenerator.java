/*
 * Builds a tree writer mapping from an XML schema element and returns it as an XML string.
 * generate creates the root node, declares the element's namespace as the default one, and
 * serializes the result. createElement walks the schema types recursively: it creates element
 * nodes, attributes and text values, and uses a set of the types open on the current path to stop
 * recursion. fieldReference links names to input fields by searching the ports in order.
 */
package com.tordarel.gui;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;
import org.aldetec.component.tree.writer.model.design.Attribute;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.Namespace;
import org.aldetec.component.tree.writer.model.design.ObjectNode;
import org.aldetec.component.tree.writer.model.design.TreeWriterMapping;
import org.aldetec.component.tree.writer.model.design.Value;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Generates a tree writer mapping from a schema root element: its elements and attributes, each
 * attribute or text content filled with "$port.field" of the first input field of the same name.
 */
public class MappingGenerator {

	public static String generate(SchemaGlobalElement element, List<DataRecordMetadata> inputMetadata) {
		TreeWriterMapping mapping = new TreeWriterMapping();
		// One path set is shared by the whole recursion and starts out empty.
		ObjectNode root = createElement(mapping.getRootElement(), element.getName().getLocalPart(), element.getType(), inputMetadata, new HashSet<SchemaType>());
		String uri = element.getName().getNamespaceURI();
		// With a namespace URI, the root gets a namespace whose empty name makes it the default
		// namespace, put first among its declarations.
		if (uri != null && !uri.isEmpty()) {
			Namespace namespace = new Namespace(root);
			namespace.setProperty(MappingProperty.NAME, "");
			namespace.setProperty(MappingProperty.VALUE, uri);
			root.addNamespace(0, namespace);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			mapping.toXml(out);
		} catch (XMLStreamException e) {
			// A stream error is rethrown unchecked, so callers only receive a string or an
			// exception.
			throw new IllegalStateException(e);
		}
		// The written bytes are decoded as UTF-8.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * A type already open on the path is not expanded again, so recursive types end there.
	 */
	private static ObjectNode createElement(ContainerNode parent, String name, SchemaType type, List<DataRecordMetadata> inputMetadata, Set<SchemaType> path) {
		ObjectNode node = new ObjectNode(parent);
		node.setProperty(MappingProperty.NAME, name);
		// The node is attached before its content is built, so the children are added under a node
		// that is already in the tree.
		parent.addChild(node);
		// Text content is added only for simple types or simple content, and only when an input
		// field has the same name; otherwise the element stays empty.
		if (type.isSimpleType() || type.getContentType() == SchemaType.SIMPLE_CONTENT) {
			String value = fieldReference(name, inputMetadata);
			if (value != null) {
				Value text = new Value(node);
				text.setProperty(MappingProperty.VALUE, value);
				node.addChild(text);
			}
		}
		// This check comes after the text value, so a type that recurs still gets its node and
		// text, just no attributes or children.
		if (!path.add(type)) {
			return node;
		}
		for (SchemaProperty property : type.getAttributeProperties()) {
			Attribute attribute = new Attribute(node);
			attribute.setProperty(MappingProperty.NAME, property.getName().getLocalPart());
			// When no field matches, the attribute value is set to null.
			attribute.setProperty(MappingProperty.VALUE, fieldReference(property.getName().getLocalPart(), inputMetadata));
			// Inserting at the current size keeps the attributes in schema order.
			node.addAttribute(node.getAttributes().size(), attribute);
		}
		for (SchemaProperty property : type.getElementProperties()) {
			createElement(node, property.getName().getLocalPart(), property.getType(), inputMetadata, path);
		}
		// The type is removed after its subtree is built, so siblings may use it again; only
		// repetition along one path is cut.
		path.remove(type);
		return node;
	}

	private static String fieldReference(String name, List<DataRecordMetadata> inputMetadata) {
		// The first port whose metadata has the field wins, and ports without metadata are
		// skipped; a field "id" found first on port 1 gives "$1.id".
		for (int port = 0; port < inputMetadata.size(); port++) {
			if (inputMetadata.get(port) != null && inputMetadata.get(port).getField(name) != null) {
				return "$" + port + "." + name;
			}
		}
		return null;
	}

}
