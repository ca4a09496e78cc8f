package com.tordarel.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;

/**
 * Builds the tree of the global types of a schema type system by derivation: each type sits below
 * its base type, types based on a type from outside the system sit below the root.
 */
public class SchemaTreeFactory {

	private final Map<String, String> namespaceBindings;

	public SchemaTreeFactory(Map<String, String> namespaceBindings) {
		this.namespaceBindings = namespaceBindings;
	}

	public RootTypeTree createTypeTree(SchemaTypeSystem sts) {
		RootTypeTree root = new RootTypeTree();
		// A linked map keeps the order of globalTypes(), which becomes the order of children.
		Map<SchemaType, SchemaTreeNode> nodes = new LinkedHashMap<SchemaType, SchemaTreeNode>();
		// Every node is created first, so a type can find its base even when the base comes later
		// in the list.
		for (SchemaType type : sts.globalTypes()) {
			nodes.put(type, new SchemaTreeNode(type, namespaceBindings));
		}
		for (Map.Entry<SchemaType, SchemaTreeNode> entry : nodes.entrySet()) {
			// A base type outside this system's global types, or no base at all, puts the type
			// below the root.
			SchemaTreeNode parent = nodes.get(entry.getKey().getBaseType());
			if (parent == null) {
				parent = root;
			}
			entry.getValue().setParent(parent);
			parent.addChild(entry.getValue());
		}
		// Runs only after every parent and child link is set.
		root.rebuildReferences();
		return root;
	}

}
