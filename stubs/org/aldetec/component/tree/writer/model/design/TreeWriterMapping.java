// Stand-in for the engine's TreeWriterMapping: the tree-writer mapping model read from and written to its XML form.
// Plain elements, attributes, namespaces, text, comments and CDATA are the output's own; mapping settings are
// attributes in the clover namespace (clover:inPort, clover:key, clover:include, ...); <clover:elements/>,
// <clover:collection> and <clover:template> are wildcard elements, collections and templates.
package org.aldetec.component.tree.writer.model.design;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.XMLOutputFactory;

import org.aldetec.component.tree.writer.util.AbstractVisitor;

public class TreeWriterMapping {

	public static final String MAPPING_NAMESPACE = "http://www.tordarel.com/ns/xmlmapping";
	private static final String PREFIX = "clover";
	private static final String WRITE_COMMENT = PREFIX + ":write ";
	private static final Set<MappingProperty> RELATION = EnumSet.of(MappingProperty.INPUT_PORT, MappingProperty.KEY, MappingProperty.PARENT_KEY, MappingProperty.FILTER);
	private static final Set<MappingProperty> WILDCARD = EnumSet.of(MappingProperty.INCLUDE, MappingProperty.EXCLUDE);

	private final ContainerNode root = new ContainerNode(null) {
		@Override
		public short getType() {
			return ROOT;
		}
	};

	public ContainerNode getRootElement() {
		return root;
	}

	/** The templates by name. */
	public Map<String, TemplateEntry> getTemplates() {
		Map<String, TemplateEntry> result = new LinkedHashMap<String, TemplateEntry>();
		collectTemplates(root, result);
		return result;
	}

	private static void collectTemplates(ContainerNode node, Map<String, TemplateEntry> result) {
		for (AbstractNode child : node.getChildren()) {
			if (child instanceof TemplateEntry) result.put(child.getProperty(MappingProperty.NAME), (TemplateEntry) child);
			if (child instanceof ContainerNode) collectTemplates((ContainerNode) child, result);
		}
	}

	/** Walks the top nodes with the visitor; what a visit throws comes out wrapped in a RuntimeException. */
	public void visit(AbstractVisitor visitor) {
		try {
			for (AbstractNode child : root.getChildren()) visitor.visit(child);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static TreeWriterMapping fromXml(InputStream in) throws XMLStreamException {
		XMLInputFactory f = XMLInputFactory.newInstance();
		f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		f.setProperty("http://java.sun.com/xml/stream/properties/report-cdata-event", Boolean.TRUE);
		XMLStreamReader r = f.createXMLStreamReader(in);
		TreeWriterMapping mapping = new TreeWriterMapping();
		Deque<ContainerNode> stack = new ArrayDeque<ContainerNode>();
		ContainerNode current = mapping.root;
		Value text = null;
		while (r.hasNext()) {
			int event = r.next();
			if (event == XMLStreamConstants.CHARACTERS && text != null) {
				text.setProperty(MappingProperty.VALUE, text.getProperty(MappingProperty.VALUE) + r.getText());
				continue;
			}
			text = null;
			switch (event) {
			case XMLStreamConstants.START_ELEMENT:
				ContainerNode node = readElement(r, current);
				stack.push(current);
				if (node != null) {
					current.addChild(node);
					current = node;
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				current = stack.pop();
				break;
			case XMLStreamConstants.CHARACTERS:
				if (!r.isWhiteSpace() && r.getText().trim().length() > 0) {
					text = new Value(current);
					text.setProperty(MappingProperty.VALUE, r.getText());
					current.addChild(text);
				}
				break;
			case XMLStreamConstants.CDATA:
				CDataSection cdata = new CDataSection(current);
				cdata.setProperty(MappingProperty.VALUE, r.getText());
				current.addChild(cdata);
				break;
			case XMLStreamConstants.COMMENT:
				Comment comment = new Comment(current);
				boolean write = r.getText().startsWith(WRITE_COMMENT);
				comment.setProperty(MappingProperty.VALUE, write ? r.getText().substring(WRITE_COMMENT.length()) : r.getText());
				comment.setProperty(MappingProperty.WRITE, String.valueOf(write));
				current.addChild(comment);
				break;
			}
		}
		trimValues(mapping.root);
		return mapping;
	}

	private static void trimValues(ContainerNode node) {
		for (AbstractNode child : node.getChildren()) {
			if (child instanceof Value) child.setProperty(MappingProperty.VALUE, child.getProperty(MappingProperty.VALUE).trim());
			if (child instanceof ContainerNode) trimValues((ContainerNode) child);
		}
	}

	/** The container the element opens; null for a wildcard element, which is added here and holds nothing. */
	private static ContainerNode readElement(XMLStreamReader r, ContainerNode parent) {
		AbstractNode node;
		if (MAPPING_NAMESPACE.equals(r.getNamespaceURI())) {
			String name = r.getLocalName();
			node = "elements".equals(name) ? new WildcardNode(parent) : "template".equals(name) ? new TemplateEntry(parent) : new CollectionNode(parent);
		} else {
			ObjectNode element = new ObjectNode(parent);
			element.setProperty(MappingProperty.NAME, r.getPrefix() == null || r.getPrefix().isEmpty() ? r.getLocalName() : r.getPrefix() + ":" + r.getLocalName());
			for (int i = 0; i < r.getNamespaceCount(); i++) {
				Namespace ns = new Namespace(element);
				ns.setProperty(MappingProperty.NAME, r.getNamespacePrefix(i) == null ? "" : r.getNamespacePrefix(i));
				ns.setProperty(MappingProperty.VALUE, r.getNamespaceURI(i));
				element.addNamespace(element.getNamespaces().size(), ns);
			}
			node = element;
		}
		for (int i = 0; i < r.getAttributeCount(); i++) {
			String prefix = r.getAttributePrefix(i), value = r.getAttributeValue(i);
			MappingProperty p = MAPPING_NAMESPACE.equals(r.getAttributeNamespace(i)) ? MappingProperty.fromName(r.getAttributeLocalName(i)) : null;
			if (p == null) {
				Attribute a = new Attribute((ContainerNode) node);
				a.setProperty(MappingProperty.NAME, prefix == null || prefix.isEmpty() ? r.getAttributeLocalName(i) : prefix + ":" + r.getAttributeLocalName(i));
				a.setProperty(MappingProperty.VALUE, value);
				((ContainerNode) node).addAttribute(((ContainerNode) node).getAttributes().size(), a);
			} else if (node instanceof ContainerNode && RELATION.contains(p)) {
				ContainerNode c = (ContainerNode) node;
				if (c.getRelation() == null) c.setRelation(new Relation(c));
				c.getRelation().setProperty(p, value);
			} else if (node instanceof ObjectNode && WILDCARD.contains(p)) {
				ObjectNode o = (ObjectNode) node;
				if (o.getWildcardAttribute() == null) o.setWildcardAttribute(new WildcardAttribute(o));
				o.getWildcardAttribute().setProperty(p, value);
			} else {
				node.setProperty(p, value);
			}
		}
		if (node instanceof ContainerNode) return (ContainerNode) node;
		parent.addChild(node);
		return null;
	}

	public void toXml(OutputStream out) throws XMLStreamException {
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
		w.writeStartDocument("UTF-8", "1.0");
		for (AbstractNode child : root.getChildren()) {
			w.writeCharacters("\n");
			write(w, child, 0);
		}
		w.writeCharacters("\n");
		w.writeEndDocument();
		w.close();
	}

	private static void write(XMLStreamWriter w, AbstractNode node, int depth) throws XMLStreamException {
		switch (node.getType()) {
		case AbstractNode.VALUE:
			w.writeCharacters(node.getProperty(MappingProperty.VALUE));
			return;
		case AbstractNode.CDATA:
			w.writeCData(node.getProperty(MappingProperty.VALUE));
			return;
		case AbstractNode.COMMENT:
			String text = node.getProperty(MappingProperty.VALUE) == null ? "" : node.getProperty(MappingProperty.VALUE);
			w.writeComment(Boolean.parseBoolean(node.getProperty(MappingProperty.WRITE)) ? WRITE_COMMENT + text : text);
			return;
		case AbstractNode.WILDCARD_ELEMENT:
			w.writeEmptyElement(PREFIX + ":elements");
			writeProperties(w, node, false);
			return;
		}
		ContainerNode c = (ContainerNode) node;
		w.writeStartElement(c instanceof ObjectNode ? c.getProperty(MappingProperty.NAME) : PREFIX + (c instanceof TemplateEntry ? ":template" : ":collection"));
		boolean declared = false;
		if (c instanceof ObjectNode) {
			for (Namespace ns : ((ObjectNode) c).getNamespaces()) {
				String prefix = ns.getProperty(MappingProperty.NAME);
				if (prefix == null || prefix.isEmpty()) w.writeDefaultNamespace(ns.getProperty(MappingProperty.VALUE));
				else w.writeNamespace(prefix, ns.getProperty(MappingProperty.VALUE));
				declared |= PREFIX.equals(prefix);
			}
		}
		if (depth == 0 && !declared) w.writeNamespace(PREFIX, MAPPING_NAMESPACE);
		if (c.getRelation() != null) writeProperties(w, c.getRelation(), false);
		if (c.getWildcardAttribute() != null) writeProperties(w, c.getWildcardAttribute(), false);
		writeProperties(w, c, c instanceof ObjectNode);
		for (Attribute a : c.getAttributes()) w.writeAttribute(a.getProperty(MappingProperty.NAME), a.getProperty(MappingProperty.VALUE) == null ? "" : a.getProperty(MappingProperty.VALUE));
		boolean indent = true;
		for (AbstractNode child : c.getChildren()) indent &= child.getType() != AbstractNode.VALUE && child.getType() != AbstractNode.CDATA;
		for (AbstractNode child : c.getChildren()) {
			if (indent) w.writeCharacters("\n" + "\t".repeat(depth + 1));
			write(w, child, depth + 1);
		}
		if (indent && !c.getChildren().isEmpty()) w.writeCharacters("\n" + "\t".repeat(depth));
		w.writeEndElement();
	}

	private static void writeProperties(XMLStreamWriter w, AbstractNode node, boolean skipName) throws XMLStreamException {
		for (Map.Entry<MappingProperty, String> e : node.getProperties().entrySet()) {
			if (!(skipName && e.getKey() == MappingProperty.NAME)) w.writeAttribute(PREFIX + ":" + e.getKey().getName(), e.getValue());
		}
	}
}
