/*
 * Synthetic root of a schema tree that indexes its descendants by name. The map is filled only by
 * rebuildReferences, which walks the current children, or replaced wholesale by setTypeReferences.
 */
package com.tordarel.gui;

import java.util.HashMap;
import java.util.Map;

public class RootTypeTree extends SchemaTreeNode {
	private Map<java.lang.String, SchemaTreeNode> typeReferences = new HashMap<>();

	private void collectReferences(SchemaTreeNode tree, Map<java.lang.String, SchemaTreeNode> referenceMap) {
		// Depth-first walk. When names repeat, the node visited last wins.
		referenceMap.put(tree.getName(), tree);
		for (SchemaTreeNode childTree : tree.getChildren().values())
			collectReferences(childTree, referenceMap);
	}

	public void rebuildReferences() {
		// Clearing first drops names of nodes that were removed. The root itself is never indexed,
		// only its descendants.
		typeReferences.clear();
		for (SchemaTreeNode child : getChildren().values())
			collectReferences(child, typeReferences);
	}

	@Override
	public java.lang.String getName() {
		return "ROOT";
	}

	public Map<java.lang.String, SchemaTreeNode> getTypeReferences() {
		return typeReferences;
	}

	public void setTypeReferences(Map<java.lang.String, SchemaTreeNode> directTypeReferences) {
		this.typeReferences = directTypeReferences;
	}
}
