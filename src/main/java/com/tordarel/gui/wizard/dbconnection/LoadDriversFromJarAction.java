/*
 * Action that loads driver classes from a jar through the viewer, shows an error dialog when
 * nothing was loaded (a null or empty result), and refreshes the viewer either way; executeAction
 * leaves enablement unchanged.
 */
package com.tordarel.gui.wizard.dbconnection;

import java.sql.Driver;
import java.util.Collection;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

class LoadDriversFromJarAction extends DriverViewer.DriverAction {
	final DriverViewer viewer;
	
	LoadDriversFromJarAction(DriverViewer view) {
		view.super();
		this.viewer = view;
	}

	@Override
	public void run() {
		Collection<Class<Driver>> loadDriverFromJar = viewer.loadDriversFromJar();
		if (loadDriverFromJar == null || loadDriverFromJar.size() == 0) {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					DBConnectionMessages.DriverViewer_driverLoadingIssueTitle,
					DBConnectionMessages.DriverViewer_driverLoadingIssueMessage);
		}

		viewer.refreshViewer();
	}

	@Override
	public void executeAction() {
	}
}
