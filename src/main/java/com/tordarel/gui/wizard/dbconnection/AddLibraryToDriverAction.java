/*
 * Adds a library to the selected driver through the viewer, then refreshes; executeAction enables
 * it only when the selection resolves to a driver whose library list isn't the empty default.
 */
package com.tordarel.gui.wizard.dbconnection;

class AddLibraryToDriverAction extends DriverViewer.DriverAction {
	final DriverViewer viewer;
	
	AddLibraryToDriverAction(DriverViewer view) {
		view.super();
		this.viewer = view;
	}

	@Override
	public void run() {
		viewer.addLibraryToDriver();
		viewer.refreshViewer();
	}
	
	@Override
	public void executeAction() {
		DriverItem item = DriverViewer.findDriverItem(viewer, viewer.getSelectedItem());
		setEnabled(item != null && !item.hasNoLibraries());
	}
	
}
