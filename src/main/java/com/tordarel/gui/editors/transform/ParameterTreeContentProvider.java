/*
 * Feeds a JFace tree viewer from a ParameterRegistry input. The top level lists the registry's
 * parameters first and then its groups, so ungrouped parameters appear above the groups. Only
 * ParameterGroup nodes expand, each into its own parameters, and a GraphParameterTE reports its
 * group as parent, so expanding and revealing stay consistent. Every other node is a leaf with no
 * parent.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.editors.transform.model.GraphParameterTE;
import com.tordarel.gui.editors.transform.model.ParameterGroup;
import com.tordarel.gui.editors.transform.model.ParameterRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ParameterTreeContentProvider implements ITreeContentProvider {
	
	/**
	 * Shared zero-length result for leaves, so no array is allocated per call.
	 */
	private final static Object[] EMPTY_CHILDREN = new Object[0];

	@Override
	public Object[] getElements(Object inputElement) {
		// The cast assumes the viewer's input is always a ParameterRegistry; any other input fails
		// here with a ClassCastException.
		ParameterRegistry parameterRegistry = (ParameterRegistry) inputElement;
		List<Object> ret = new ArrayList<>();
		ret.addAll(parameterRegistry.getParameters());
		ret.addAll(parameterRegistry.getParameterGroups());
		return ret.toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof ParameterGroup) {
			return ((ParameterGroup)parentElement).getParameters().toArray();
		} else {
			return EMPTY_CHILDREN;
		}
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof GraphParameterTE) {
			// A parameter outside any group may return a null group here, which the tree treats as
			// top level.
			return ((GraphParameterTE)element).getGroup();
		} else {
			return null;
		}
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof ParameterGroup;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
