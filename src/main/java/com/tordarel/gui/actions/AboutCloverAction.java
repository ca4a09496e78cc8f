/*
 * Opens the product's About dialog, either as a plain JFace action or through the workbench
 * action-delegate interface used by the plug-in's menu. run(IAction) only forwards to run(), and
 * the other delegate callbacks do nothing. The label and tooltip are built once, in the
 * constructor, from the customizable short product name.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.dialog.AboutDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Shows <b>About Clover</b> dialog
 * 
 */
public class AboutCloverAction extends Action implements IWorkbenchWindowActionDelegate {

	public final static String actionId = "AboutClover";
	
	public AboutCloverAction() {
		super();
		
		this.setId(actionId);
		this.setText("About " + ProductCustomization.getShortProductName());
		this.setToolTipText("Information about " +ProductCustomization.getShortProductName());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		// The dialog is parented to the active workbench window's shell, so run() needs an active
		// window to exist when it is called.
		Dialog aboutCloverDialog = new AboutDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		aboutCloverDialog.open();
	}
	
	/** The plug-in's menu (action set) runs the action through its delegate methods. */
	public void run(IAction action) {
		run();
	}

	public void selectionChanged(IAction action, ISelection selection) { }

	public void init(IWorkbenchWindow window) { }

	public void dispose() { }
}
