/*
 * Opens the CTL compatibility check wizard in a dialog from a workbench window menu or toolbar.
 * The dialog's cancel button is relabelled Close, and the page is sized from a measured sentence
 * so the wizard text fits. Any exception while building or opening the dialog is shown in an error
 * dialog instead of being thrown.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.CtlCompatibilityCheckWizard;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.ShellStyledWizardDialog;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 
 * Opens {@link CtlCompatibilityCheckWizard} to help user check his existing projects and graphs
 * for incompatible metadata names used in CTL parts of nodes.
 */
public class CTLCompatibilityCheckAction extends Action implements IWorkbenchWindowActionDelegate {

	/**
	 * Lower bound in pixels for the wizard page width.
	 */
	private static final int MIN_WIDTH = 650;

	@Override
	public void run(IAction action) {
		run();
	}

	@Override
	public void run() {
		try {
			WizardDialog wdialog = new ShellStyledWizardDialog(Display.getDefault().getActiveShell(), new CtlCompatibilityCheckWizard()) {
				@Override
				protected void createButtonsForButtonBar(Composite parent) {
					super.createButtonsForButtonBar(parent);
					Button button = super.getButton(IDialogConstants.CANCEL_ID);
					// Set here, after super has created the buttons, because getButton finds
					// nothing before they exist.
					button.setText("Close");
				}
			};
			// Measures the sentence in the default display font and adds 100 pixels; a result
			// below MIN_WIDTH, say 600, becomes 650, while the height stays fixed at 550.
			GC gc = new GC(Display.getDefault());
			int width = gc.textExtent("This wizard will check whether your graphs are using the incompatible syntax along with metadata naming. If the").x + 100;
			width = width < MIN_WIDTH ? MIN_WIDTH : width;
			// The GC holds a native resource, so it is disposed as soon as measuring is done.
			gc.dispose();
			wdialog.setPageSize(new Point(width, 550));
			wdialog.open();
		} catch (Exception e) {
			// The exception is wrapped in an error status so ErrorDialog can show its details
			// under the fixed message.
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), "Cannot read clover projects: " + e.getMessage(), e);
			ErrorDialog.openError(Display.getDefault().getActiveShell(), "Error", "Cannot open CTL Compatibility Check dialog.", status);
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// do nothing
	}

	@Override
	public void dispose() {
		// do nothing
	}

	@Override
	public void init(IWorkbenchWindow window) {
		// do nothing
	}


}
