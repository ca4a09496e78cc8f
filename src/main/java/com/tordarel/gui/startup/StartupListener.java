package com.tordarel.gui.startup;

import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class StartupListener implements IStartup {

	@Override
	public void earlyStartup() {
		// Covers the window that is already open at startup; the listeners below cover later
		// perspective switches.
		NewWizardShortcutsInitializer.reloadNewWizardShortcuts();

		IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.addWindowListener(new IWindowListener() {
			
			public void windowOpened(IWorkbenchWindow window) {
				// Windows opened later get their own listener; those already open are handled
				// below.
				window.addPerspectiveListener(new PerspectiveResetListener());
			}
			
			public void windowDeactivated(IWorkbenchWindow window) {
			}
			
			public void windowClosed(IWorkbenchWindow window) {
			}
			
			public void windowActivated(IWorkbenchWindow window) {
			}
			
		});
		// This runs off the UI thread, where there is no active window: the windows already open
		// get their listener here.
		for (IWorkbenchWindow wnd : workbench.getWorkbenchWindows()) {
			wnd.addPerspectiveListener(new PerspectiveResetListener());
		}
	}
	
	private class PerspectiveResetListener implements IPerspectiveListener {

		/**
		 * Every perspective activation triggers the check; it only has an effect for the ETL
		 * perspective with unrecorded shortcuts.
		 */
		public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
			NewWizardShortcutsInitializer.reloadNewWizardShortcuts();
		}

		public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
		}
	}
}
