// Stand-in for the engine's ContainerNode: a mapping node with child nodes, attributes and the relation to the input records it iterates.
package org.aldetec.component.tree.writer.model.design;

import java.util.ArrayList;
import java.util.List;

public abstract class ContainerNode extends AbstractNode {

	protected final List<AbstractNode> children = new ArrayList<AbstractNode>();
	protected final List<Attribute> attributes = new ArrayList<Attribute>();
	protected WildcardAttribute wildcardAttribute;
	protected Relation relation;

	protected ContainerNode(ContainerNode parent) {
		super(parent);
	}

	public List<AbstractNode> getChildren() {
		return children;
	}

	public void addChild(AbstractNode child) {
		addChild(children.size(), child);
	}

	public void addChild(int index, AbstractNode child) {
		children.add(index, child);
		child.setParent(this);
	}

	public AbstractNode removeChild(int index) {
		return children.remove(index);
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public void addAttribute(int index, Attribute attribute) {
		attributes.add(index, attribute);
		attribute.setParent(this);
	}

	public Attribute removeAttribute(int index) {
		return attributes.remove(index);
	}

	public WildcardAttribute getWildcardAttribute() {
		return wildcardAttribute;
	}

	public void setWildcardAttribute(WildcardAttribute wildcardAttribute) {
		this.wildcardAttribute = wildcardAttribute;
		if (wildcardAttribute != null) wildcardAttribute.setParent(this);
	}

	public Relation getRelation() {
		return relation;
	}

	public void setRelation(Relation relation) {
		this.relation = relation;
		if (relation != null) relation.setParent(this);
	}

	/** An element holding just one value and nothing else: <e>$0.field</e>. */
	public boolean isSimple() {
		return children.size() == 1 && children.get(0) instanceof Value && attributes.isEmpty() && wildcardAttribute == null && relation == null;
	}

	@Override
	public String getSimpleContent() {
		return isSimple() ? children.get(0).getProperty(MappingProperty.VALUE) : null;
	}

	/** The nearest enclosing container that repeats for input records (has a relation). */
	public ContainerNode getRecurringParent() {
		for (ContainerNode c = getParent(); c != null; c = c.getParent()) {
			if (c.getRelation() != null) return c;
		}
		return null;
	}
}
