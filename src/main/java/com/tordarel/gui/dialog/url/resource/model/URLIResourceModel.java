/*
 * Browses the Eclipse workspace by wrapping an IResource and listing a container's members as
 * URLResource entries. Listing first moves from a file to its parent and refreshes that container
 * one level deep. Each entry's path comes from its local location, or, for a resource without one,
 * from its location URI with the port taken from the owning project. Sizes and modification times
 * are read through the EFS file store of each resource, and closed projects are reported as -1.
 * The workspace root is captured when the model is created and supplies paths for resources that
 * have no local location.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class URLIResourceModel implements IResourceModel {

	/**
	 * Read at construction, so the workspace must be available when the model is created.
	 */
	private IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
	private IResource currentResource;
	
	public URLIResourceModel(IResource currentResource) {
		this.currentResource = currentResource;
	}

	@Override
	public IResource getResource() {
		return currentResource;
	}

	@Override
	public void setResource(Object resource) {
		currentResource = (IResource) resource;
	}

	@Override
	public URLResource[] listURLResources() {
		// A file is replaced by its parent container, and the change stays in currentResource.
		if (!isDirectory()) {
			currentResource = currentResource.getParent();
		}
		// Refreshing one level makes members() reflect children added or removed on disk,
		// including directories created by mkDir.
		refresh();
		IResource[] files = getMembers(currentResource);
		if (files == null) return null;
		int shift = 0;
		URLResource[] urlSources;
		// A project's parent is the workspace root, so projects also get a ".." entry; only the
		// workspace root itself has none.
		if (currentResource.getParent() != null) {
			shift++;
			urlSources = new URLResource[files.length + shift];
			IResource parentFile = currentResource.getParent() != null ? currentResource.getParent() : currentResource;
			// The ".." entry's path is the parent's location, and it falls back to the URI for
			// non-local stores.
			String absolutePath = FileUtils.normalizeFilePath( parentFile.getLocation() == null ? parentFile.getLocationURI().toString() : parentFile.getLocation().toPortableString());
			urlSources[0] = new URLResource(parentFile, absolutePath, true);
			urlSources[0].setName("..");
		} else {
			urlSources = new URLResource[files.length];
		}
		for (int i = 0; i < files.length; i++) {
			IResource selectedFile = files[i];
			String pathToNormalize;
			// A resource with no local location keeps its URI, with the port corrected by
			// fixPortNumber.
			if (selectedFile.getLocation() == null) {
				URI selectedFileLocationUri = selectedFile.getLocationURI();
				URI fixedLocationUri = fixPortNumber(selectedFileLocationUri, selectedFile.getProject());
				pathToNormalize = fixedLocationUri.toString();
			} else {
				IPath selectedFileLocation = selectedFile.getLocation();
				pathToNormalize = selectedFileLocation.toPortableString();
			}
			String absolutePath = FileUtils.normalizeFilePath(pathToNormalize);
			// Folders, projects and the root are all treated as directories.
			urlSources[i+shift] = new URLResource(selectedFile, absolutePath, selectedFile.getType() != IResource.FILE);
			// If reading the file store throws, the remaining setters are skipped and the entry
			// keeps a null name and zero size and time.
			try {
				urlSources[i+shift].setFileSize(getResourceLength(selectedFile));
				urlSources[i+shift].setName(selectedFile.getName());
				urlSources[i+shift].setLastModified(getResourceLastModified(selectedFile));
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return urlSources;
	}
	
	private URI fixPortNumber(URI fileUri, IProject project) {
		if (project == null) {
			// nothing we can do without the project
			return fileUri;
		}
		URI projectUri = project.getLocationURI();
		if (projectUri == null) {
			// nothing we can do when the project's URI is null
			return fileUri;
		}
		
		if (!fileUri.getScheme().equals(projectUri.getScheme())
					|| !fileUri.getHost().equals(projectUri.getHost())) {
			// the file and project are not in the same server, so it won't be any use to fix the URI
			return fileUri;
		}
		try {
			return new URI(fileUri.getScheme(), fileUri.getUserInfo(), fileUri.getHost(), projectUri.getPort(), fileUri.getPath(), fileUri.getQuery(), fileUri.getFragment());
		} catch (URISyntaxException e) {
			GuiPlugin.logErrorMessage("Cannot fix port number in URI", e);
			return fileUri;
		}
	}

	/**
	 * Failures are printed, and listing goes on with the members as currently known.
	 */
	private void refresh() {
		try {
			currentResource.refreshLocal(IResource.DEPTH_ONE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Non-containers and failures give an empty array rather than null.
	 */
	private IResource[] getMembers(IResource resource) {
		if (resource instanceof IContainer) {
			try {
				return ((IContainer) resource).members();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return new IResource[0];
	}

	/**
	 * Reports existence; no separate read check is made.
	 */
	@Override
	public boolean canRead() {
		return currentResource.exists();
	}

	@Override
	public boolean exists() {
		return currentResource.exists();
	}

	@Override
	public boolean isDirectory() {
		return currentResource.getType() != IResource.FILE;
	}

	@Override
	public long getLastModified() {
		try {
			return getResourceLastModified(currentResource);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * A closed project gives -1 without touching the store. Otherwise the value is fetched from
	 * the file store behind the location URI.
	 */
	private long getResourceLastModified(IResource resource) throws CoreException {
		if (isClosedProject(resource)) {
			return -1;
		}
		
		IFileStore store = getFileStore(resource);
		return store.fetchInfo().getLastModified();
	}

	@Override
	public long getLength() {
		try {
			return getResourceLength(currentResource);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private long getResourceLength(IResource resource) throws CoreException {
		if (isClosedProject(resource)) {
			return -1;
		}
		
		IFileStore store = getFileStore(resource);
		return store.fetchInfo().getLength();
	}

	@Override
	public String getCurrentDirectory() {
		// For a file, the path is the parent's own location, falling back to the workspace root
		// location plus the parent's workspace path.
		if (currentResource.getType() != IResource.FOLDER && currentResource.getType() != IResource.PROJECT) {
			IContainer iContainer = currentResource.getParent();
			IPath parentLocation = iContainer != null ? iContainer.getLocation() : null;
			if (parentLocation != null) {
				return parentLocation.toPortableString();
			}
			// For the workspace root, which has no parent, this is just the root's location.
			// Otherwise, e.g., "/ws" plus "/proj/dir" gives "/ws/proj/dir".
			return workspaceRoot.getLocation().toString() + (iContainer != null ? iContainer.getFullPath() : "" ); //$NON-NLS-1$
		}
		IPath path = currentResource.getLocation();
		if (path != null) {
			return path.toPortableString();
		}
		// A folder or project without a local location is described by its URI string.
		return currentResource.getLocationURI().toString();
	}

	private boolean isClosedProject(IResource currentResource) {
		return currentResource.getType() == IResource.PROJECT && !((IProject) currentResource).isOpen();
	}
	
	private static IFileStore getFileStore(IResource resource) throws CoreException {
		return EFS.getStore(resource.getLocationURI());
	}

	@Override
	public boolean isRoot() {
		return false;
	}

	@Override
	public void release() {
		
	}

	@Override
	public String getResourceString() {
		return getCurrentDirectory();
	}

	/**
	 * Works on the filesystem directly, so the workspace sees the new directory only after a
	 * refresh such as the one in listURLResources.
	 */
	@Override
	public boolean mkDir(String directory) {
		File newDirectory = new File(directory);
		return newDirectory.mkdir();
	}
	
	/**
	 * The entry path prefers the parent's local location and falls back to its URI. The name is
	 * the parent's own, not "..".
	 */
	@Override
	public URLResource getParent() {
		if (isRoot()) return null;
		IContainer parentFile = currentResource.getParent();
		if (parentFile == null) return null;
		URLResource urlSources = new URLResource(parentFile, 
				parentFile.getLocation() == null ? parentFile.getLocationURI().toString() : parentFile.getLocation().toPortableString(), 
				true);
		urlSources.setName(parentFile.getName());
		return urlSources;
	}

	/**
	 * The message carries the workspace-relative full path, not the filesystem location.
	 */
	@Override
	public void validateConnection() throws Exception {
		if (!exists()) {
			throw new FileNotFoundException(currentResource.getFullPath().toPortableString());
		}
	}

	@Override
	public boolean createFile() {
		return false;
	}

	@Override
	public boolean createFileSupported() {
		return false;
	}

}
