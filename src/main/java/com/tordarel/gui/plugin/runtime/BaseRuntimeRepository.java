/*
 * Registers runtime factories by id and creates at most one runtime instance per id, on first
 * request. Callers add factories with addRuntime, then resolve a runtime by id, by project or by
 * model element; the project and element forms read the project's runtime id and fall back to the
 * subclass's default runtime. Both maps are plain HashMaps shared by all methods, with no locking.
 */
package com.tordarel.gui.plugin.runtime;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.plugin.ExtensionFactory;
import com.tordarel.gui.utils.ProjectUtils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public abstract class BaseRuntimeRepository<R extends NamedRuntime> {
	
	/**
	 * Cache of created runtimes, filled only by getRuntime(String); once an id is present its
	 * factory is not asked again, even if it returned null.
	 */
	private Map<String, R> runtimes = new HashMap<String, R>();
	private Map<String, ExtensionFactory<R>> runtimeProviders = new HashMap<String, ExtensionFactory<R>>();
	
	public abstract R getDefaultRuntime();
	
	/**
	 * A second registration under the same id is rejected instead of replacing the first factory.
	 */
	public void addRuntime(String id, ExtensionFactory<R> runtimeProvider) throws RuntimeRepositoryException {
		if (runtimeProviders.containsKey(id))
			throw new RuntimeRepositoryException(RuntimeMessages.getFormattedString("BaseRuntimeRepository.error_runtime_registered", id));
		runtimeProviders.put(id, runtimeProvider);
	}
	
	public R getRuntime(String id) {
		if (! runtimes.containsKey(id)) {
			ExtensionFactory<R> runtimeProvider = runtimeProviders.get(id);
			if (runtimeProvider == null)
				throw new RuntimeException(RuntimeMessages.getFormattedString("BaseRuntimeRepository.error_runtime_not_found", id));
			runtimes.put(id, runtimeProvider.createInstance());
		}
		return runtimes.get(id);
	}
	
	/**
	 * On a CoreException an error dialog is shown and null is returned; a project without a
	 * runtime id gets the default runtime.
	 */
	public R getRuntime(IProject project) {
		String runtimeID = null;
		try {
			runtimeID = ProjectUtils.getRuntimeID(project);
		} catch (CoreException e) {
			ErrorDialog.openError(
				PlatformUI.getWorkbench().getDisplay().getActiveShell(),
				RuntimeMessages.getString("BaseRuntimeRepository.window_title_error"),
				null, // no special message
				new Status(IStatus.ERROR, GuiPlugin.getID(), e.getMessage(), e)
			);
			return null;
		}
		
		R runtime = null;
		if (runtimeID == null)
			runtime = getDefaultRuntime();
		else
			runtime = getRuntime(runtimeID);
		
		// A null runtime falls back to the default only if the user confirms the question dialog;
		// declining returns null.
		if (runtime == null) {
			runtime = getDefaultRuntime();
			if (!MessageDialog.openQuestion(PlatformUI.getWorkbench().getDisplay().getActiveShell(), RuntimeMessages.getString("BaseRuntimeRepository.window_title_warning"),  RuntimeMessages.getFormattedString("BaseRuntimeRepository.runtime_not_found_use_default", runtimeID, runtime.getName())))
				return null;
		} 
		return runtime;
	}
	
	public R getRuntime(ElementBase element) {
		return getRuntime(ProjectUtils.getEditorInput(element.getGraph()).getProject());
	}

}
