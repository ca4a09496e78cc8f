/*
 * Turns the Java build settings of the Eclipse project that owns an ETLGraph into a runtime
 * classpath. The graph's project is reached through its resource loader and checked for the Java
 * nature. It is then passed to JDT's default runtime classpath computation. buildClasspath joins
 * the entries, as plain paths or as file URLs, and buildClasspathSafe wraps that call with an
 * error dialog and a plugin log entry for UI callers.
 */
package com.tordarel.gui.utils;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.ETLGraph;

import java.io.File;
import java.net.MalformedURLException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.data.Defaults;

public class ClasspathUtils {

	public static String[] computeProjectClasspath(IProject project) throws CoreException {
		// getNature yields null when the project lacks the Java nature, so that case becomes a
		// CoreException instead of a failed cast on the next step.
		IProjectNature javaNatureProject = project.getNature(JavaCore.NATURE_ID);
		if(javaNatureProject == null) {
			throw new CoreException(new Status(Status.ERROR, GuiPlugin.getID(), "Project \"" + project.getName() + "\" does not have the Java nature"));
		}
		IJavaProject javaProject = (IJavaProject)javaNatureProject;
		
		return JavaRuntime.computeDefaultRuntimeClassPath(javaProject);
	}
	
	public static String[] computeGraphClasspath(ETLGraph graph) throws CoreException {
		IProject project = graph.getResourceLoader().getProjectContainer().getProject();
		
		if(project != null) {
			return computeProjectClasspath(project);
		} else {
			throw new CoreException(new Status(Status.ERROR, GuiPlugin.getID(), "Couldn't get project of the graph"));
		}
	}
	
	public static String buildClasspath(ETLGraph graph, boolean asURLs) throws CoreException {
		StringBuilder classpath = new StringBuilder();
		String[] classpathEntries = computeGraphClasspath(graph);

		for(String entry : classpathEntries) {
			if(asURLs) {
				try {
					classpath.append(new File(entry).toURI().toURL().toString());
				} catch (MalformedURLException e) {
					throw new CoreException(new Status(Status.ERROR, GuiPlugin.getID(), "Failed to convert path \"" + entry + "\" to URL", e));
				}
			} else {
				classpath.append(entry);
			}
			// The separator goes after every entry, including the last, so a non-empty result
			// always ends with it.
			classpath.append(Defaults.DEFAULT_PATH_SEPARATOR_REGEX);
		}
		
		return classpath.toString();
	}
	
	public static String buildClasspathSafe(ETLGraph graph, boolean asURLs, Shell errorDialogShell){
		
		// Stays empty when the classpath cannot be computed, so callers get an empty string after
		// the user has seen the error dialog and the status has been logged.
		String classpath = "";
		
		try {
			classpath = ClasspathUtils.buildClasspath(graph, asURLs);
		} catch(CoreException e) {
			String message = "Could not compute classpath from eclipse project settings.";
			MessageDialog.openError(errorDialogShell, "Classpath construction failure", message + "\n\nCause:" + e);
			GuiPlugin.log(new Status(IStatus.ERROR, GuiPlugin.getID(), message, e));
		}
		
		return classpath;
		
	}
	
}
