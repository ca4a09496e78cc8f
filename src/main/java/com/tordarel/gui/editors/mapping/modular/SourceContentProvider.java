/*
 * Gives tree-style access to a source model: its top elements, parent and child navigation, and
 * whether an element may be dragged.
 */
package com.tordarel.gui.editors.mapping.modular;

public interface SourceContentProvider {

	Object[] getElements(Object model);

	Object[] getChildren(Object parentElement);

	Object getParent(Object element);

	boolean hasChildren(Object element);

	boolean canDrag(Object element);

}
