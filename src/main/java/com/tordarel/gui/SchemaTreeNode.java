/*
 * Builds an ordered tree of XML schema types for display. Each node holds its parent, a type, and
 * children keyed by the child type's name. toString walks the tree depth-first and prints one
 * indented line per node.
 */
package com.tordarel.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xmlbeans.SchemaType;

public class SchemaTreeNode {
	
	private SchemaTreeNode parent;
	/**
	 * Keys are QName.toString() forms such as {urn:a}item. LinkedHashMap keeps insertion order,
	 * and adding a second child with the same name replaces the first while keeping its original
	 * place.
	 */
	private Map<String, SchemaTreeNode> children;
	private SchemaType type;
	private String namespacePrefix;
	
	public SchemaTreeNode(SchemaTreeNode parent, SchemaType type) {
		children = new LinkedHashMap<String, SchemaTreeNode>();
		this.parent = parent;
		this.type = type;
	}
	
	/**
	 * Root constructor: it sets no parent and looks up the prefix in the bindings by the type's
	 * namespace URI.
	 */
	public SchemaTreeNode(SchemaType type, Map<String, String> namespaceBindings) {
		children = new LinkedHashMap<String, SchemaTreeNode>();
		this.type = type;
		if (namespaceBindings != null) {
			namespacePrefix = namespaceBindings.get(type.getName().getNamespaceURI());
		}
	}
	
	/**
	 * Leaves the type null, so setType must come before getName, getQualifiedName or use as a
	 * child.
	 */
	public SchemaTreeNode() {
		children = new LinkedHashMap<String, SchemaTreeNode>();
	}
	
	public String getName() {
		return type.getName().toString();
	}
	
	public String getQualifiedName() {
		// Example: namespace urn:a bound to prefix a, local part item, and no prefix on the QName
		// give a:item. Any other case returns the braced name.
		if (namespacePrefix != null
			&& type.getName().getNamespaceURI() != null
			&& !type.getName().getNamespaceURI().isEmpty()
			&& (type.getName().getPrefix() == null || type.getName().getPrefix().isEmpty())) {
			return namespacePrefix + ':' + type.getName().getLocalPart();
		} else {
			return getName();
		}
	}
	
	public void addChild(SchemaTreeNode child) {
		children.put(child.getType().getName().toString(), child);
	}
	
	public SchemaTreeNode getChild(String typeName) {
		return children.get(typeName);
	}

	public SchemaTreeNode getParent() {
		return parent;
	}

	public void setParent(SchemaTreeNode parent) {
		this.parent = parent;
	}

	public Map<String, SchemaTreeNode> getChildren() {
		return children;
	}

	public void setChildren(Map<String, SchemaTreeNode> children) {
		this.children = children;
	}

	public SchemaType getType() {
		return type;
	}

	public void setType(SchemaType type) {
		this.type = type;
	}
	
	@Override
	public String toString() {
		IndentedWriter tabbedWriter = new IndentedWriter();
		writeTo(tabbedWriter);
		return tabbedWriter.toText();
	}
	
	protected void writeTo(IndentedWriter tabbedWriter) {
		tabbedWriter.writeLine("+  " + getName());
		tabbedWriter.increaseIndent();
		for (SchemaTreeNode child : getChildren().values()) {
			child.writeTo(tabbedWriter);
		}
		tabbedWriter.decreaseIndent();
	}
}
