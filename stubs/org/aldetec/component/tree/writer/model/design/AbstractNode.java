// Stand-in for the engine's AbstractNode: a node of the tree-writer mapping with its properties and parent.
package org.aldetec.component.tree.writer.model.design;

import java.util.EnumMap;
import java.util.Map;

public abstract class AbstractNode {

	public static final short WILDCARD_ELEMENT = 0, WILDCARD_ATTRIBUTE = 1, ATTRIBUTE = 2, ELEMENT = 3, COLLECTION = 4, NAMESPACE = 5,
			TEMPLATE_ENTRY = 6, VALUE = 7, RELATION = 8, COMMENT = 9, ROOT = 10, CDATA = 11;

	protected ContainerNode parent;
	protected final Map<MappingProperty, String> properties = new EnumMap<MappingProperty, String>(MappingProperty.class);

	protected AbstractNode(ContainerNode parent) {
		this.parent = parent;
	}

	public abstract short getType();

	public ContainerNode getParent() {
		return parent;
	}

	public void setParent(ContainerNode parent) {
		this.parent = parent;
	}

	public String getProperty(MappingProperty property) {
		return properties.get(property);
	}

	/** A null value removes the property. */
	public void setProperty(MappingProperty property, String value) {
		if (value == null) properties.remove(property);
		else properties.put(property, value);
	}

	public Map<MappingProperty, String> getProperties() {
		return properties;
	}

	public String getDisplayName() {
		String name = getProperty(MappingProperty.NAME);
		return name != null ? name : getClass().getSimpleName();
	}

	/** The node's XPath-like location, e.g. /root/element0/@attr. */
	public String getPath() {
		String own = getType() == ATTRIBUTE ? "@" + getDisplayName() : getDisplayName();
		return parent == null ? "" : parent.getPath() + "/" + own;
	}

	public String getSimpleContent() {
		return getProperty(MappingProperty.VALUE);
	}

	@Override
	public String toString() {
		return getPath();
	}
}
