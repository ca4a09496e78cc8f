package com.tordarel.gui.launching;

import com.tordarel.gui.GuiPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

/**
 * Finds the launch configuration of the given type for a graph (its project and project-relative
 * path), creating and saving a new one when there is none.
 */
public abstract class LaunchConfigGenerator {

	/** Sets further attributes of a newly created configuration. */
	protected abstract void customizeConfiguration(ILaunchConfigurationWorkingCopy wc);

	/** @return the configuration, or null if it cannot be read or created (the error is logged) */
	public ILaunchConfiguration getLaunchConfiguration(IFile graph, String configurationTypeId) {
		// One configuration is kept per graph: it matches on project name and on the
		// project-relative path, which is stored in the main type attribute.
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		String project = graph.getProject().getName();
		String path = graph.getProjectRelativePath().toString();
		try {
			ILaunchConfigurationType type = manager.getLaunchConfigurationType(configurationTypeId);
			for (ILaunchConfiguration config : manager.getLaunchConfigurations(type)) {
				if (project.equals(config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""))
						&& path.equals(config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, ""))) {
					// The first match is returned, so an existing configuration is reused instead
					// of a duplicate being created.
					return config;
				}
			}
			// The name is derived from the file name and made unique among existing
			// configurations; a null container keeps the configuration in the workspace metadata.
			ILaunchConfigurationWorkingCopy wc = type.newInstance(null, manager.generateLaunchConfigurationName(graph.getName()));
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project);
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, path);
			// Subclass attributes are set before saving, so the saved configuration holds them.
			customizeConfiguration(wc);
			return wc.doSave();
		} catch (CoreException e) {
			GuiPlugin.logErrorMessage("Cannot create the launch configuration of " + graph.getFullPath(), e);
			return null;
		}
	}
}
