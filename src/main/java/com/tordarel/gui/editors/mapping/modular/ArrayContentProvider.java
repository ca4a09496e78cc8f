/*
 * Turns arrays, collections and other iterables into flat element arrays for the source and target
 * mapping views. getElements takes null as an empty array, returns arrays as they are, copies
 * collections into a new array, walks other iterables into a list and rejects anything else.
 * getChildren treats only arrays and collections as parents, and hasChildren agrees with it. No
 * element reports a parent, and every element can be dragged.
 */
package com.tordarel.gui.editors.mapping.modular;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Content provider for Arrays and Collections
 * 
 *
 */
public class ArrayContentProvider implements SourceContentProvider, TargetContentProvider {

	public Object[] getElements(Object model) {
		if (model == null) {
			// A null model gives an empty array instead of an exception.
			return new Object[0];
		}
		
		if (model instanceof Object[]) {
			return (Object[]) model;
		}
		else if (model instanceof Collection) {
			return ((Collection) model).toArray(new Object[((Collection) model).size()]);
		}
		else if (model instanceof Iterable) {
			// Plain iterables have no size, so the elements are gathered into a list before being
			// converted.
			ArrayList<Object> elements = new ArrayList<Object>();
			Iterator itor = ((Iterable) model).iterator();
			
			while (itor.hasNext()) {
				elements.add(itor.next());
			}
			
			return elements.toArray(new Object[elements.size()]);
		}
		else {
			throw new IllegalArgumentException("model must be an array or a collection");
		}
		
	}

	public Object[] getChildren(Object parentElement) {
		// Unlike getElements, a null or plain Iterable parent reaches the else branch and throws
		// here.
		if (parentElement instanceof Object[]) {
			return (Object[]) parentElement;
		}
		else if (parentElement instanceof Collection) {
			return ((Collection) parentElement).toArray(new Object[((Collection) parentElement).size()]);
		}
		else {
			throw new IllegalArgumentException("parent element must be an array or a collection");
		}
		
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		if (element instanceof Object[]) {
			return true;
		}
		else if (element instanceof Collection) {
			return true;
		}
		else {
			return false;
		}
	}


	
	public boolean canDrag(Object element) {
		return true;
	}

}
