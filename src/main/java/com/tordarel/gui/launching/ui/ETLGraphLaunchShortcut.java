/*
 * Launches a graph file through the runtime assigned to its project. The file comes either from a
 * structured selection or from the workbench's active editor. launchFile asks the project's
 * runtime to run the file. A null result means that runtime cannot launch graphs, so the user is
 * asked whether to use the default runtime instead. Runtime errors open an error dialog, and an
 * interruption ends the launch without any message.
 */
package com.tordarel.gui.launching.ui;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.plugin.runtime.CloverRuntime;
import com.tordarel.gui.plugin.runtime.CloverRuntimeException;
import com.tordarel.gui.plugin.runtime.CloverRuntimeRepository;
import com.tordarel.gui.plugin.runtime.GraphLaunchResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("restriction")
public class ETLGraphLaunchShortcut implements ILaunchShortcut {

	private static final String localRunConfigType = "com.tordarel.gui.launching.ETLGraphLaunchConfigurationType";
	
	private static final String serverRunConfigType = "tordarel.gui.server.runtime.CloverServerLaunchConfigType";
	
	@Override
	public void launch(ISelection selection, String mode) {
		if (selection instanceof IStructuredSelection) {
			Object[] elements = ((IStructuredSelection)selection).toArray();
			this.searchAndLaunch(elements, mode);
		}
	}

	@Override
	public void launch(IEditorPart editor, String mode) {
		// The workbench's active editor is used rather than the editor argument, and its input is
		// adapted to a file before the extension is checked.
		IEditorPart part = PlatformUI.getWorkbench()
			.getActiveWorkbenchWindow()
			.getActivePage()
			.getActiveEditor();
		
	    IFile file = part.getEditorInput().getAdapter(IFile.class);

	    if(this.isValidInputFile(file)){
	    	launchFile(file, mode);
    	} else {
			MessageDialog.openInformation(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				"Graph Launch",
				"No graphs found."
			);
		}
	}
	
	protected void searchAndLaunch(Object[] elements, String mode) {
		// An empty or null selection launches nothing; otherwise only the first element is
		// considered.
		if (elements == null || elements.length < 1) {			
		} else {
			Object element = elements[0];

			if (element instanceof IFile) {
				this.launchFile((IFile)element, mode);
			}else if (element instanceof EditPart) {
				// A selected edit part is not a file itself, so the file is taken from the active
				// editor's input, as in the editor launch.
				IEditorPart part = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow()
						.getActivePage()
						.getActiveEditor();
			    IFile file = part.getEditorInput().getAdapter(IFile.class);
			    
			    this.launchFile(file, mode);
			}
		}
	}

	private void launchFile(IFile file, String mode) {	
		IProject project = file.getProject();
		CloverRuntime runtime = CloverRuntimeRepository.INSTANCE.getRuntime(project); 
		// A project with no runtime from the repository is skipped without any message.
		if (runtime == null) {
			return;
		}
		
		try {
			GraphLaunchResult result = runtime.launchGraph(file, mode, this);
			// A non-null result means the launch started. Null means this runtime does not support
			// graph launching, which triggers the question below.
			if (result != null) {
				// launch OK
				return;
			}
			CloverRuntime defaultRuntime = CloverRuntimeRepository.INSTANCE.getDefaultRuntime();
			// The default runtime is tried only if the user answers yes; its own result is not
			// checked afterwards.
			if (MessageDialog.openQuestion(PlatformUI.getWorkbench()
					.getDisplay().getActiveShell(), "Warning",
					"The project's runtime \"" 
					+ runtime.getName() + "\" does not support graph launching, "
					+ "do you want to use the default runtime \"" 
					+ defaultRuntime.getName() + "\"?"))
					{
				// try to launch with default runtime
				result = defaultRuntime.launchGraph(file, mode, this);
			}
		} catch (CloverRuntimeException e) {
			// The exception's message becomes an error status tagged with the plugin id, and the
			// exception itself is kept as the cause.
			ErrorDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(), 
					"Launch failed", null, new Status(IStatus.ERROR, GuiPlugin.getID(),
							e.getMessage(), e));
			return;
		} catch (InterruptedException e) {
			return;
		}
	}

	/**
	 * The extension must be exactly "grf"; the comparison is case-sensitive, so "GRF" is rejected.
	 */
	protected boolean isValidInputFile(IFile input) {
		return input.getFileExtension().equals("grf");
	}

	/**
	 * Returns a fixed configuration type id; nothing here throws the declared exception.
	 */
	public String getLocalRunConfigurationType() throws CloverRuntimeException {
		return localRunConfigType;
	}

	public String getServerRunConfigurationType() throws CloverRuntimeException {
		return serverRunConfigType;
	}

}
