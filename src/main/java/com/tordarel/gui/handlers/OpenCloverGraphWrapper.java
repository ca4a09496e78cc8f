/*
 * Lets the user pick a .grf file from the workspace in a restricted file dialog. The optional
 * "graph" parameter, a workspace-relative path, preselects that resource. The chosen file is then
 * opened in the default editor registered for its name, and its workspace-relative path is
 * returned; a cancelled dialog returns null.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.wizard.RestrictedFileDialog;
import com.tordarel.gui.wizard.RestrictedPage;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Command wrapper that opens the dialog for opening an existing Clover graph. 
 * Parameters:<br>
 * <ul>
 * <li>graph - default selection</li>
 * </ul>
 *
 */
public class OpenCloverGraphWrapper extends AbstractHandler {
	
	private static final String GRAPH_PARAM = "graph";

	public Object execute(ExecutionEvent event) throws ExecutionException {
		String graph = event.getParameter(GRAPH_PARAM);
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		RestrictedFileDialog dialog = new RestrictedFileDialog(shell, "Open Clover graph", new String[] { "grf" });
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		dialog.setRootContainer(workspaceRoot);
		// create() must come before getShell and getPage, which the next steps use.
		dialog.create();
		ShellUtils.center(dialog.getShell());
		if (graph != null) {
			RestrictedPage page = (RestrictedPage) dialog.getPage();
			// A preselection path that does not resolve raises ExecutionException before the
			// dialog opens.
			IResource sel = workspaceRoot.findMember(graph);
			if (sel == null) {
				throw new ExecutionException("Graph not found in workspace: " + graph);
			}
			page.getViewer().setSelection(sel);
		}
		if (dialog.open() == MessageDialog.CANCEL ) {
			return null;
		}
		
		IPath fileName = dialog.getRelativePath();
		// The file's location on disk is used only to look up the default editor by file name.
		String absolutePath = workspaceRoot.findMember(fileName).getRawLocation().toString();		
	
		IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorDescriptor desc = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(absolutePath);
		IFile file = workspaceRoot.getFile(fileName);
		try {
			// A PartInitException is rethrown as ExecutionException with the original as its
			// cause.
			workbenchPage.openEditor(new FileEditorInput(file), desc.getId());
		} catch (PartInitException e) {
			throw new ExecutionException("Failed to open Clover graph editor", e);
		}
		
		// Returns the same workspace-relative path the dialog produced.
		return fileName.toString();
	}

}
