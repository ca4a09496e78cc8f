package com.tordarel.gui.handlers;

import com.tordarel.gui.wizard.project.CloverProjectWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Command wrapper that opens the dialog for creating a new Clover project. 
 * Parameters:<br>
 * <ul>
 * <li>defaultName - used as default project name</li>
 * </ul>
 *
 */
public class NewCloverProjectWrapper extends AbstractHandler {

	private static final String DEFAULT_NAME_PARAM = "defaultName";
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		//	create and open the New Clover Project wizard
		CloverProjectWizard wizard = new CloverProjectWizard();
		// A null default name is passed through unchanged when the parameter is absent.
		wizard.setDefaultProjectName(event.getParameter(DEFAULT_NAME_PARAM));
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.create();
		// A cancelled wizard returns null.
		if (dialog.open() == MessageDialog.CANCEL ) {
			return null;
		}
		// Only the last path segment is returned, which is the new project's folder name.
		return wizard.getProjectPath().lastSegment();
	}

}
