/*
 * Feeds a JFace tree viewer from the ports object given at construction. The roots are always its
 * ports, whatever input the viewer holds. VisualNode elements supply their children and parent,
 * and elements of any other type act as parentless leaves.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.editors.transform.model.IInputOutputPorts;
import com.tordarel.gui.editors.transform.model.VisualNode;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class PortsTreeContentProvider implements ITreeContentProvider {

	private static final Object[] EMPTY_ARRAY = new Object[0];
	private final IInputOutputPorts ports;
	
	public PortsTreeContentProvider(final IInputOutputPorts ports) {
		this.ports = ports;
	}

	public Object[] getElements(Object inputElement) {
		// Ignores inputElement, so setting a different viewer input does not change the roots.
		return ports.getPorts();
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof VisualNode) { 
			VisualNode node = (VisualNode)parentElement;
			// Converts the node's visual children into an array for the viewer on each call.
			return node.getVisualChildren().toArray();
		}
		return EMPTY_ARRAY;
	}

	public Object getParent(Object element) {
		if (element instanceof VisualNode) {
			return ((VisualNode)element).getVisualParent();

		} else {
			return null;
		}
	}

	public boolean hasChildren(Object element) {
		if (element instanceof VisualNode) {
			return ((VisualNode)element).hasVisualChildren();
		}
		return false;
	}

}
