/*
 * Supplies a JFace tree with Attributes: the input list is flattened so that group entries show
 * their members at the root instead of themselves, and any Attributes element shows its
 * getAttributes() as children.
 */
package com.tordarel.gui;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content provider for {@link Attributes}.
 * 
 */
public class ParameterTreeContentProvider implements ITreeContentProvider {

	@Override
	public void dispose() {
		// nothing to dispose

	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// nothing to change here

	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Only a List input yields roots; any other input, null included, gives an empty tree.
		if (inputElement instanceof List){
			@SuppressWarnings("unchecked")
			Collection<Attributes> params = (Collection<Attributes>)inputElement;
            List<Object> elements = new LinkedList<Object>();
            for(Attributes parameters: params){
                // A group never appears itself: an input of [group(a, b), c] gives the roots a, b,
                // c.
                if (parameters.isGroup()) {
                    elements.addAll(parameters.getAttributes());
                } else {
                    elements.add(parameters);
                }
            }
            return elements.toArray();
		}
		else{
            // no root object, nothing to add here
            return new Object[0];
		}
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Attributes) {
            Attributes params = (Attributes)parentElement;
            return params.getAttributes().toArray();
        }
		else return null;
	}

	@Override
	public Object getParent(Object element) {
		// nothing to do here

		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Every Attributes element counts as expandable, even one whose attribute list is empty,
		// and anything else is a leaf.
		return element instanceof Attributes;
	}

}
