package com.tordarel.gui.wizard.project;

import com.tordarel.gui.GuiPlugin;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;

/**
 * The engine's classpath container, which the new-project wizard puts on every project: the engine classes the plug-in carries,
 * that is each entry of its bundle class path (the bundle itself and its jars), so transforms written in the project build.
 */
public class EngineClasspathContainerInitializer extends ClasspathContainerInitializer {

	@Override
	public void initialize(final IPath containerPath, IJavaProject project) throws CoreException {
		Bundle bundle = GuiPlugin.getDefault().getBundle();
		final List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>();
		try {
			// Each Bundle-ClassPath entry gives at most one library entry, in header order.
			for (ManifestElement element : ManifestElement.parseHeader(Constants.BUNDLE_CLASSPATH, bundle.getHeaders().get(Constants.BUNDLE_CLASSPATH))) {
				// Null when the bundle holds no such entry; that entry is then skipped.
				URL entry = bundle.getEntry(element.getValue());
				// "." is the bundle itself, so the bundle's own jar or directory on disk becomes
				// the library.
				if (element.getValue().equals(".")) {
					entries.add(JavaCore.newLibraryEntry(new Path(FileLocator.getBundleFile(bundle).getAbsolutePath()), null, null));
				} else if (entry != null) {
					// a jar inside the bundle is extracted to a file of its own
					entries.add(JavaCore.newLibraryEntry(new Path(FileLocator.toFileURL(entry).getPath()), null, null));
				}
			}
		} catch (IOException | BundleException e) {
			// Any failure to read the header or locate a library aborts the whole container, and
			// none is set.
			throw new CoreException(new Status(IStatus.ERROR, GuiPlugin.getID(), "Cannot find the engine libraries", e));
		}
		// The entries are fixed here; each call returns a new array of them.
		IClasspathContainer container = new IClasspathContainer() {
			public IClasspathEntry[] getClasspathEntries() {
				return entries.toArray(new IClasspathEntry[entries.size()]);
			}

			public String getDescription() {
				return "Engine libraries";
			}

			public int getKind() {
				// K_APPLICATION marks plain application libraries, not a JRE.
				return K_APPLICATION;
			}

			public IPath getPath() {
				return containerPath;
			}
		};
		// Set for this project only, under the path the initializer was asked for.
		JavaCore.setClasspathContainer(containerPath, new IJavaProject[] { project }, new IClasspathContainer[] { container }, null);
	}
}
