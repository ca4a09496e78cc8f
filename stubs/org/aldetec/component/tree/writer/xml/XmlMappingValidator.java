// Stand-in for the engine's XmlMappingValidator: checks an XML tree-writer mapping against the input ports' metadata
// (element and attribute names, input ports, keys, field references, wildcard patterns, a single root element).
package org.aldetec.component.tree.writer.xml;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.Attribute;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.ObjectNode;
import org.aldetec.component.tree.writer.model.design.Relation;
import org.aldetec.component.tree.writer.model.design.WildcardNode;
import org.aldetec.component.tree.writer.util.AbstractMappingValidator;
import org.aldetec.component.tree.writer.util.AbstractVisitor;
import org.aldetec.component.tree.writer.util.DataFieldMetadataWrapper;
import org.aldetec.exception.ConfigurationStatus.Severity;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

public class XmlMappingValidator extends AbstractMappingValidator {

	private static final String XML_NAME = "[A-Za-z_][\\w.\\-]*(:[A-Za-z_][\\w.\\-]*)?";

	private final boolean oneRecordPerFile;

	public XmlMappingValidator(Map<Integer, DataRecordMetadata> inPorts, boolean oneRecordPerFile) {
		super(inPorts);
		this.oneRecordPerFile = oneRecordPerFile;
	}

	@Override
	public void validate() {
		clear();
		if (mapping == null) return;
		int roots = 0;
		for (AbstractNode top : mapping.getRootElement().getChildren()) {
			if (top instanceof ObjectNode && ++roots > 1) addProblem(top, MappingProperty.NAME, "There can be only one root element", Severity.ERROR);
			if (top instanceof ContainerNode && ((ContainerNode) top).getRelation() != null && !oneRecordPerFile) {
				addProblem(top, MappingProperty.INPUT_PORT, "The root element can repeat only if each file gets one record", Severity.ERROR);
			}
			validate(top);
		}
	}

	private void validate(AbstractNode node) {
		String name = node.getProperty(MappingProperty.NAME);
		if ((node instanceof ObjectNode || node instanceof Attribute) && (name == null || !name.matches(XML_NAME))) {
			addProblem(node, MappingProperty.NAME, "Invalid name: " + name, Severity.ERROR);
		}
		if (node instanceof WildcardNode || node.getType() == AbstractNode.WILDCARD_ATTRIBUTE) {
			gatherAndValidateAvailableFields(node.getProperty(MappingProperty.INCLUDE), node.getProperty(MappingProperty.EXCLUDE), node);
		}
		String value = node.getProperty(MappingProperty.VALUE);
		if (value != null && node.getType() != AbstractNode.NAMESPACE) {
			for (AbstractVisitor.ParsedFieldExpression ref : AbstractVisitor.parseValueExpression(value)) {
				if (findField(ref.getPort(), ref.getFields()) == null) {
					addProblem(node, MappingProperty.VALUE, "Field $" + (ref.getPort() == null ? "" : ref.getPort() + ".") + ref.getFields() + " is not available here", Severity.ERROR);
				}
			}
		}
		if (!(node instanceof ContainerNode)) return;
		ContainerNode container = (ContainerNode) node;
		boolean pushed = container.getRelation() != null && validateRelation(container.getRelation());
		if (container.getWildcardAttribute() != null) validate(container.getWildcardAttribute());
		for (Attribute a : container.getAttributes()) validate(a);
		for (AbstractNode child : container.getChildren()) validate(child);
		if (pushed) availablePorts.pop();
	}

	/** Checks the relation; true if it made its port available (pushed). */
	private boolean validateRelation(Relation relation) {
		String port = relation.getProperty(MappingProperty.INPUT_PORT);
		if (port == null) {
			addProblem(relation, MappingProperty.INPUT_PORT, "Input port is not set", Severity.ERROR);
			return false;
		}
		if (!port.trim().matches("\\d+") || !inPorts.containsKey(Integer.valueOf(port.trim()))) {
			addProblem(relation, MappingProperty.INPUT_PORT, "Input port " + port + " is not connected", Severity.ERROR);
			return false;
		}
		Integer parentPort = availablePorts.isEmpty() ? null : availablePorts.peek();
		int index = Integer.parseInt(port.trim());
		String[] key = split(relation.getProperty(MappingProperty.KEY)), parentKey = split(relation.getProperty(MappingProperty.PARENT_KEY));
		for (String field : key) {
			if (inPorts.get(index).getField(field) == null) addProblem(relation, MappingProperty.KEY, "Key field " + field + " is not in port " + index, Severity.ERROR);
		}
		for (String field : parentKey) {
			if (parentPort == null || inPorts.get(parentPort).getField(field) == null) addProblem(relation, MappingProperty.PARENT_KEY, "Parent key field " + field + " is not in the parent's port", Severity.ERROR);
		}
		if (key.length != parentKey.length) addProblem(relation, MappingProperty.KEY, "Key and parent key must have the same number of fields", Severity.ERROR);
		availablePorts.push(index);
		return true;
	}

	private static String[] split(String fields) {
		return fields == null || fields.trim().isEmpty() ? new String[0] : fields.trim().split("\\s*[;,]\\s*");
	}

	private DataFieldMetadata findField(String port, String field) {
		for (int i = availablePorts.size() - 1; i >= 0; i--) {
			DataRecordMetadata md = inPorts.get(availablePorts.get(i));
			if ((port == null || port.equals(String.valueOf(availablePorts.get(i))) || port.equals(md.getName())) && md.getField(field) != null) return md.getField(field);
		}
		return null;
	}

	/** The fields of the available ports matched by the include patterns ("$0.*;$1.name") and not by the exclude ones. */
	public Set<DataFieldMetadataWrapper> gatherAndValidateAvailableFields(String includeString, String excludeString, AbstractNode wildcard) {
		Set<DataFieldMetadataWrapper> result = match(includeString, MappingProperty.INCLUDE, wildcard);
		result.removeAll(match(excludeString, MappingProperty.EXCLUDE, wildcard));
		return result;
	}

	private Set<DataFieldMetadataWrapper> match(String patterns, MappingProperty property, AbstractNode wildcard) {
		Set<DataFieldMetadataWrapper> result = new LinkedHashSet<DataFieldMetadataWrapper>();
		for (String pattern : split(patterns)) {
			String p = pattern.startsWith("$") ? pattern.substring(1) : pattern;
			String port = p.contains(".") ? p.substring(0, p.indexOf('.')) : null;
			String glob = (p.contains(".") ? p.substring(p.indexOf('.') + 1) : p).replace("?", ".").replace("*", ".*");
			boolean found = false;
			for (Integer index : availablePorts) {
				DataRecordMetadata md = inPorts.get(index);
				if (port != null && !port.equals(String.valueOf(index)) && !port.equals(md.getName())) continue;
				found = true;
				for (DataFieldMetadata f : md) {
					if (f.getName().matches(glob)) result.add(new DataFieldMetadataWrapper(index, f.getNumber(), f, null));
				}
			}
			if (!found) addProblem(wildcard, property, "Port of " + pattern + " is not available here", Severity.ERROR);
		}
		return result;
	}
}
