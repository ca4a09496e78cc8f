/*
 * Action bound to a DriverViewer that adds a driver manually and then refreshes the viewer; its
 * executeAction leaves enablement unchanged.
 */
package com.tordarel.gui.wizard.dbconnection;

class AddDriverManuallyAction extends DriverViewer.DriverAction {
	
	final DriverViewer viewer;

	AddDriverManuallyAction(DriverViewer view) {
		view.super();
		this.viewer = view;
	}

	@Override
	public void run() {
		viewer.addDriverManually();
		viewer.refreshViewer();
	}
	
	@Override
	public void executeAction() {
	}

}
