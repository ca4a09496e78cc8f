/*
 * Project nature that does nothing on configure or deconfigure and only keeps the project the
 * workspace assigns through setProject.
 */
package com.tordarel.gui.plugin.runtime;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

public class LocalRuntimeNature implements IProjectNature {

	private IProject project;
	
	@Override
	public void configure() throws CoreException {
	}

	@Override
	public void deconfigure() throws CoreException {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}

}
