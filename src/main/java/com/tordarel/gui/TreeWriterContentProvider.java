/*
 * Supplies a TreeWriterMapping to a JFace tree viewer. The top level is the children of the
 * mapping's root container, and each non-simple ObjectNode expands into its relation, namespaces,
 * wildcard attribute, attributes and child nodes. Parents come from each node's own parent link.
 */
package com.tordarel.gui;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.ObjectNode;
import org.aldetec.component.tree.writer.model.design.TreeWriterMapping;

public class TreeWriterContentProvider implements ITreeContentProvider {

	@Override
	public void dispose() {
		// nothing yet
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// nothing yet
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof TreeWriterMapping) {
			ContainerNode root = ((TreeWriterMapping) inputElement).getRootElement();
			return root.getChildren().toArray();
		}
		return null;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof ObjectNode) {
			ObjectNode element = (ObjectNode) parentElement;
			if (element.isSimple()) {
				// simple nodes don't have children
				return null;
			}
			// The order here is the display order: relation, namespaces, wildcard attribute,
			// attributes, then child nodes. A missing relation or wildcard attribute is left out.
			List<AbstractNode> elements = new LinkedList<AbstractNode>();
			if (element.getRelation() != null) {
				elements.add(element.getRelation());				
			}
			elements.addAll(element.getNamespaces());
			if (element.getWildcardAttribute() != null) {
				elements.add(element.getWildcardAttribute());				
			}
			elements.addAll(element.getAttributes());
			elements.addAll(element.getChildren());
			
			return elements.toArray();
		}
		return null;
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof AbstractNode) {
			return ((AbstractNode) element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof ObjectNode) {
			// Matches getChildren for simple nodes and non-ObjectNode elements; a non-simple node
			// reports children even when all of its lists are empty.
			return !((ObjectNode) element).isSimple();
		}
		return false;
	}

}
