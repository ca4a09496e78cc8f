// Stand-in for the engine's ObjectNode: an XML element of the mapping, with its namespaces.
package org.aldetec.component.tree.writer.model.design;

import java.util.ArrayList;
import java.util.List;

public class ObjectNode extends ContainerNode {

	private final List<Namespace> namespaces = new ArrayList<Namespace>();

	public ObjectNode(ContainerNode parent) {
		super(parent);
	}

	@Override
	public short getType() {
		return ELEMENT;
	}

	public List<Namespace> getNamespaces() {
		return namespaces;
	}

	public void addNamespace(int index, Namespace namespace) {
		namespaces.add(index, namespace);
		namespace.setParent(this);
	}

	public Namespace removeNamespace(int index) {
		return namespaces.remove(index);
	}

	/** True for the element a template consists of, the child of a template entry. */
	public boolean isTemplate() {
		return getParent() instanceof TemplateEntry;
	}

	@Override
	public boolean isSimple() {
		return super.isSimple() && namespaces.isEmpty();
	}
}
