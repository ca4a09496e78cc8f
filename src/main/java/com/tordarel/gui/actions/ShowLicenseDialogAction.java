/*
 * Opens the license manager dialog over the active workbench window, either as a plain action or
 * as a workbench window action delegate. Any exception raised while creating or showing the dialog
 * is caught and reported in an error dialog with a fixed message, instead of propagating to the
 * caller.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.license.LicenseManagerDialog;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class ShowLicenseDialogAction extends Action implements IWorkbenchWindowActionDelegate {
	
	public static final String ACTION_ID = "SHOW_LICENSE_DIALOG_ACTION";
	
	public ShowLicenseDialogAction() {
		super();
		setId(ACTION_ID);
		setImageDescriptor(IconRegistry.getDescriptor("icons/tordarel32.gif"));
		setText("License Manager");
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		try {
			// The parent is the active window's shell. With no active window, the resulting
			// exception is reported by the catch below.
			LicenseManagerDialog licenseManager = new LicenseManagerDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			licenseManager.open();
		} catch (Exception e) {
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), "Error opening license dialog.", e);
			ErrorDialog.openError(Display.getDefault().getActiveShell(), "Error", null, status);
		}		
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) { }

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() { }

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) { }

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// Both entry points share one implementation, and the IAction argument is unused.
		run();
	}
}
