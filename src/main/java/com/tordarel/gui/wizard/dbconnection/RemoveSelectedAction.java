/*
 * Action that removes the viewer's selected node and refreshes; executeAction enables it according
 * to the node type.
 */
package com.tordarel.gui.wizard.dbconnection;

class RemoveSelectedAction extends DriverViewer.DriverAction {
	final DriverViewer viewer;
	
	RemoveSelectedAction(DriverViewer view) {
		view.super();
		this.viewer = view;
	}

	@Override
	public void run() {
		viewer.removeSelected();
		viewer.refreshViewer();
	}
	
	@Override
	public void executeAction() {
		// Property nodes are always removable, driver and path nodes decide for themselves, and a
		// null selection or any other node, such as a root or a libraries folder, disables the
		// action.
		DriverTreeNode item = viewer.getSelectedItem();
		if(item != null) {
			if(item instanceof DriverItem) {
				setEnabled(((DriverItem)item).isRemovable());
				return;
			}
			else if(item instanceof DriverPropertyItem) {
				setEnabled(true);
				return;
			}
			else if(item instanceof LibraryPathItem) {
				setEnabled(((LibraryPathItem)item).isRemovable());
				return;
			}
		}
		setEnabled(false);
	}
}
