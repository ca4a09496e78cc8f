/*
 * Opens the new-graph wizard in a modal dialog. The wizard is seeded with an optional default name
 * and an optional default project, and the handler returns the created file's path. A cancelled
 * dialog returns null. Otherwise the result is the project name, then "/", then the file's path
 * relative to the project.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.wizard.graph.NewGraphWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Command wrapper that opens the dialog for creating a new Clover graph. 
 * Parameters:<br>
 * <ul>
 * <li>defaultName - used as default graph name</li>
 * <li>defaultProject - used as default project name</li>
 * </ul>
 *
 */
public class NewCloverGraphWrapper extends AbstractHandler {

	private static final String DEFAULT_NAME_PARAM = "defaultName";
	private static final String DEFAULT_PROJECT_PARAM = "defaultProject";
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		//	create and open the New Clover Graph wizard
		NewGraphWizard wizard = new NewGraphWizard();
		// A missing parameter passes null through to the wizard unchanged.
		wizard.setDefaultName(event.getParameter(DEFAULT_NAME_PARAM));
		IStructuredSelection sel = StructuredSelection.EMPTY;
		String defaultProject = event.getParameter(DEFAULT_PROJECT_PARAM);
		if (defaultProject != null) {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IWorkspaceRoot root = workspace.getRoot();
			// IWorkspaceRoot.getProject returns a handle without checking that the project exists,
			// so an unknown name is still passed on as the selection.
			IProject project = root.getProject(defaultProject);
			// The project is wrapped as a one-segment tree path, so the wizard starts as if that
			// project were selected.
			sel = new TreeSelection(new TreePath(new Object[] { project }));
		}
		wizard.init(PlatformUI.getWorkbench(), sel);
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.create();
		if (dialog.open() == MessageDialog.CANCEL ) {
			return null;
		}
		final IFile newFile = wizard.getNewFile();
		// For example, project "demo" and project-relative path "graph/a.grf" give
		// "demo/graph/a.grf".
		return newFile.getProject().getName() + "/" +
				newFile.getProjectRelativePath().toString(); 
	}

}
