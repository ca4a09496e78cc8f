/*
 * Finds a graph editor and runs a command built by the subclass on that editor's command stack.
 * With a "graph" parameter, the workspace-relative file it names is opened in its default editor;
 * without it, the active editor is used. An editor that is not a MultiPageGraphEditor fails with
 * ExecutionException, and a null command from createCommand leaves the graph unchanged.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.gef.commands.Command;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public abstract class AbstractWrapperHandler extends AbstractHandler {

	private static final String GRAPH_PARAM = "graph";
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart editor = null; 
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		String graphPath = event.getParameter(GRAPH_PARAM);
		if (graphPath != null) {
			IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			// Resolved against the workspace root, so the path is relative to the workspace,
			// starting with the project name.
			IFile graphFile = workspaceRoot.getFile(new Path(graphPath));

			String absolutePath = graphFile.getRawLocation().toString();
			// The default editor is looked up by the name of the file's location in the file
			// system.
			IEditorDescriptor desc = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(absolutePath);
			try {
				editor = page.openEditor(new FileEditorInput(graphFile), desc.getId());
			} catch (PartInitException e) {
				throw new ExecutionException("Failed to open Clover graph editor", e);
			}
		}
		else {
			editor = page.getActiveEditor();
		}
		
		if (editor instanceof MultiPageGraphEditor) {
			MultiPageGraphEditor mpe = (MultiPageGraphEditor) editor;
			ETLGraph graph = mpe.getModel();
			
			Command command = createCommand(event, graph);
			if (command != null) {
				// Running it through the graph editor's command stack makes it undoable like edits
				// made in the editor.
				mpe.getGraphEditor().getCommandStack().execute(command);
			}
			
		}
		else {
			throw new ExecutionException("The active editor is not a Clover graph editor");
		}
		
		return null;
	}
	
	/**
	 * Creates a command, which will be subsequently executed on the graph
	 * 
	 * @param event
	 * @param graph
	 * @return the command to be executed or null
	 * @throws ExecutionException
	 */
	protected abstract Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException;

}
