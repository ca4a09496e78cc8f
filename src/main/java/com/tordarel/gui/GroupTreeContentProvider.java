/*
 * Feeds a tree viewer with the port groups of a ComponentPropertyEditor and the port records of
 * each group. On an input change it moves its port-change listener from the old input's groups to
 * the new input's groups. A port change then refreshes only the group that changed.
 */
package com.tordarel.gui;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class GroupTreeContentProvider implements PortList.PortListener, ITreeContentProvider {

    private final TreeViewer viewer;

    public GroupTreeContentProvider(TreeViewer viewer) {
    	this.viewer = viewer;
    }

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof ComponentPropertyEditor) {
			return ((ComponentPropertyEditor) inputElement).getPortGroups();
		}
		// Any input other than a ComponentPropertyEditor yields no elements.
		return null;
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof PortList) {
			return ((PortList) parentElement).getPortRecords().toArray();
		}
		return new Object[0];
	}

	public Object getParent(Object element) {
		if (element instanceof OutputPortConnector) {
			// Only output port connectors report a parent, which is their port group.
			return ((OutputPortConnector) element).getPortGroup();
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		return (element instanceof PortList);
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (oldInput instanceof ComponentPropertyEditor) {
			ComponentPropertyEditor data = (ComponentPropertyEditor) oldInput;

			// Detaching from the old groups stops their changes from refreshing a viewer that no
			// longer shows them.
			for (PortList group : data.getPortGroups()) {
				group.removeListener(this);
			}
		}

		if (newInput instanceof ComponentPropertyEditor) {
			ComponentPropertyEditor data = (ComponentPropertyEditor) newInput;

			for (PortList group : data.getPortGroups()) {
				group.addListener(this);
			}
		}
	}

	@Override
	public void onPortsChanged(PortList changedGroup) {
		viewer.refresh(changedGroup);
		
	}

}
