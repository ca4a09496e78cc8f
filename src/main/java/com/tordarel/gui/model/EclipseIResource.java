package com.tordarel.gui.model;

import com.tordarel.gui.dialog.url.resource.handler.ProjectResourceHandler;
import com.tordarel.gui.dialog.url.resource.handler.ResourceHandler;
import com.tordarel.gui.propertytoolkit.ResourceURLProviders;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Resource implementation for {@link IResource}.
 * 
 */
public class EclipseIResource extends CommonResourceBase {

	private static final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();

	/**
	 * Project-relative context. Does not need to be consistent with the resource parent. 
	 */
	private IContainer projectContainer;

	private IResource resource;

	/**
	 * Creates wrapper for the {@code resource} in a given {@code projectContext} (context of another resource used to
	 * specify which project is related with relative paths).
	 * 
	 * @param projectContext
	 * @param resource
	 */
	EclipseIResource(IContainer projectContext, IResource resource) {
		super();
		this.projectContainer = projectContext;
		this.resource = resource;
	}

	/**
	 * Creates wrapper for file {@code file}. Default project context ({@link #projectContainer}) is
	 * project related with {@code resource} ({@link IResource#getProject()}).
	 * </p>
	 * For more see constructor {@link #EclipseIResource(IContainer, IResource)}.
	 * 
	 * @param iFile
	 */
	public EclipseIResource(IFile iFile) {
		this(iFile.getProject(), iFile);
	}

	/**
	 * Project-relative context.
	 * 
	 * @return Project-relative context (container). Does not need to be consistent with the resource parent.
	 */
	public IContainer getProjectContainer() {
		return projectContainer;
	}

	/**
	 * @return represented resource.
	 */
	public IResource getIResource() {
		return resource;
	}

	public InputStream getInputStream() throws CoreException, FileNotFoundException {
		// The full workspace path is used, so the file is looked up from the workspace root rather
		// than from the project context.
		IFile file = workspaceRoot.getFile(resource.getFullPath());
		if (file == null) {
			throw new FileNotFoundException(resource.getFullPath().toPortableString());
		}
		// Passing true forces the read even when the local file is out of sync with the workspace.
		return file.getContents(true);
	}

	/**
	 * Stores data provided in {@code is} inputStream to resource.
	 */
	public void storeData(InputStream is) throws Exception {
		// Returns null when the file does not exist yet, so this only overwrites an existing file
		// and never creates one.
		IFile file = findExistingFile(workspaceRoot, resource.getFullPath());
		file.setContents(is, true, false, null);
	}

	public OutputStream getOutputStream() throws Exception {
		IFile file = findExistingFile(workspaceRoot, resource.getFullPath());
		// Nothing is written until the stream is closed; data written before close stays in memory
		// only.
		return new ResourceOutputStream(file);
	}

	/** Writes the buffered data to the file when closed. */
	private static class ResourceOutputStream extends ByteArrayOutputStream {
		IFile file;

		ResourceOutputStream(IFile file) {
			super();
			this.file = file;
		}

		@Override
		public void close() throws IOException {
			super.close();
			try {
				// Only the first count bytes of the internal buffer are written.
				file.setContents(new ByteArrayInputStream(buf, 0, count), true, false, null);
			} catch (CoreException e) {
				// Only the message is kept, because IOException is the only checked exception
				// close() may throw.
				throw new IOException(e.getMessage());
			}
		}
	}

	public java.lang.String toProjectPath() {
		IProject project = resource.getProject();

		// The order of the checks matters: the root has no project, so it has to be handled before
		// the project comparison.
		if (resource.getType() == IResource.ROOT) {
			// the workspace root maps to the workspace location
			return workspaceRoot.getLocation().toPortableString();
		} else if (project == projectContainer) {
			// path relative to the context project
			return resource.getFullPath().removeFirstSegments(1).makeRelative().toPortableString();
		} else {
			// Check if the resource is located in another project inside the workspace.
			// project.getLocation may return null if the project does not exist in the workspace.
			IPath projectPath = project.getLocation();
			if (projectPath == null)
				return null;
			projectPath = projectPath.makeAbsolute();

			// Only projects stored under the workspace location get a "../" path, e.g.
			// "/other/data/in.txt" becomes "../other/data/in.txt". Linked resources outside the
			// project fail the last test.
			if (projectPath.toPortableString().startsWith(workspaceRoot.getLocation().toPortableString())
					&& resource.getLocation() != null
					&& resource.getLocation().toPortableString().startsWith(projectPath.toPortableString())) {
				return "../" + resource.getFullPath().makeRelative().toPortableString();
			}
		}
		// Null means there is no project-relative form, for example for an external project.
		return null;
	}

	public boolean exists() {
		return workspaceRoot.exists(resource.getFullPath());
	}

	public boolean canRead() {
		// Folders and projects are never readable.
		if (resource.getType() != IResource.FILE) {
			return false;
		}
		return this.exists();
	}

	/**
	 * Finds {@link IFile} with {@code projectRelativePath} path in {@code container}.
	 * 
	 * @param container
	 * @param projectRelativePath
	 * @return file or null
	 */
	private IFile findExistingFile(IContainer container, IPath projectRelativePath) {
		IFile file = container.getFile(projectRelativePath);
		return file != null && file.exists() ? file : null;
	}

	public java.lang.String toAbsolutePath() {
		// Returns the local file system location, or the location URI if there is no local location.
		IPath path = resource.getLocation();
		if (path != null)
			return path.toPortableString();
		else
			return resource.getLocationURI().toString();
	}

	public void refresh() {
		try {
			resource.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			// Refresh failures are only printed and are never passed on to the caller.
			e.printStackTrace();
		}
	}

	public void create() throws CoreException, IOException {
		IFile file = workspaceRoot.getFile(resource.getFullPath());
		ByteArrayInputStream is = new ByteArrayInputStream(new byte[0]);
		// Passing true creates the file even if the local file system is out of sync. This throws
		// if the file already exists.
		file.create(is, true, null);
		is.close();
	}

	public boolean isSynchronized(int i) {
		return resource.isSynchronized(i);
	}

	public boolean isDirectory() {
		// Anything other than a file counts as a directory, including projects and the workspace
		// root.
		return resource.getType() != IResource.FILE;
	}

	public java.lang.String getName() {
		return resource.getName();
	}

	public void setProjectContainer(IContainer projectContainer) {
		this.projectContainer = projectContainer;
	}

	/**
	 * Returns the first URL offered by a registered resource URL provider, or the default URL otherwise.
	 */
	@Override
	public URL toURL() throws MalformedURLException {
		// Providers are asked in the order they are registered, and the first non-null URL wins.
		for (ResourceResolver resourceURLProvider : ResourceURLProviders.getProviders()) {
			URL url = resourceURLProvider.getResourceUrl(resource);
			if (url != null) {
				return url;
			}
		}
		return super.toURL();
	}

	@Override
	public URL toClassLoaderURL() throws MalformedURLException {
		for (ResourceResolver resourceURLProvider : ResourceURLProviders.getProviders()) {
			URL url = resourceURLProvider.getLocationUrl(resource);
			if (url != null) {
				return url;
			}
		}
		return super.toClassLoaderURL();
	}

	public ResourceHandler createResourceHandler() {
		// This uses the project of the context container, not the project that owns the resource.
		return new ProjectResourceHandler(projectContainer.getProject());
	}
}
