package com.tordarel.gui.utils;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.url.URLDialog;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.dialog.url.URLStringUtils;
import com.tordarel.gui.dialog.url.resource.browser.SelectionModeEnum;
import com.tordarel.gui.editors.metadata.flat.heuristic.HeuristicMessages;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.FileResource;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.UrlResource;
import com.tordarel.gui.model.ResourceLoader;
import com.tordarel.gui.model.ResourceResolver;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.propertytoolkit.ResourceURLProviders;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.swt.widgets.Shell;

/**
 * Factory for creating resource references.
 */
public class ResourceUtil {
	/**
	 * URL of the workspace location
	 */
	private static URL workspaceURL = null;
	
	/**
	 * Resolves without a graph, so references are not resolved against graph parameters.
	 */
	@Deprecated
	public static ICommonResource getResource(URL projectPath, String href) {
		return getResource((ETLGraph) null, projectPath, href);
	}
	
	public static ICommonResource getResource(ResourceLoader resourceLoader, URL projectPath, String href) {
		if (resourceLoader == null) {
			// Without a loader, one is looked up from the project whose location equals
			// projectPath.
			resourceLoader = findResourceLoader(null, projectPath);
		}
		return resolveResource(projectPath, href, resourceLoader, null);
	}
	
	/**
	 * Create a reference to the resource with the fileURL.
	 * @param graph the graph node contains the components that reference the resource.
	 * @param projectPath the URL that this reference is relative to or null
	 * @param fileURL the reference to the resource.
	 * @return the reference to the resource. 
	 */
	public static ICommonResource getResource(ETLGraph graph, URL projectPath, String fileURL) {
		// References are resolved through the graph before lookup, so the resolved string is what
		// the rest of the method works on.
		fileURL = URLStringUtils.resolveRef(graph, fileURL);
		ResourceLoader loader = findResourceLoader(graph, null);
		if (projectPath == null) {
			//discover project path
			try {
				// When no project path is given, the loader's project location is used as the
				// base, with a trailing slash so relative paths resolve inside it.
				IPath path = loader.getProjectContainer().getLocation();
				if (path != null) {
					String strPath = FileUtils.appendTrailingSlash(path.toPortableString());
					// If the location is null, projectPath stays null and the workspace URL is
					// used later as the base.
					projectPath = org.aldetec.util.file.FileUtils.getFileURL((URL)null, strPath);
				}
			} catch (MalformedURLException e) {
				GuiPlugin.log(e);
			}
		}
		return resolveResource(projectPath, fileURL, loader, graph);
	}
	
	/**
	 * Create a reference to the resource with the fileURL.
	 * @param graph the graph node contains the components that reference the resource.
	 * @param fileURL the reference to the resource.
	 * @return the reference to the resource. 
	 */
	public static ICommonResource getResource(ETLGraph graph, String fileURL) {
		return getResource(graph, null, fileURL);
	}
	
	/**
	 * Create a reference to the equivalent IResource.
	 * @param iFile
	 * @return
	 */
	public static EclipseIResource getResource(IFile iFile) {
		return new EclipseIResource(iFile);
	}
	
	private static String appendTrailingSeparator(String folderName) {
		// Either separator counts, so Windows paths are not given a second one.
		if (!folderName.endsWith("/") && !folderName.endsWith("\\")) {
			folderName += "/";
		}
		return folderName;
	}
	
	/**
	 * Resolve the file name to the resource.
	 * @param projectPath
	 * @param fileURL
	 * @param resourceLoader
	 * @param graph
	 * @return
	 */
	private static ICommonResource resolveResource(
			URL projectPath,
			String fileURL,
			ResourceLoader resourceLoader,
			ETLGraph graph) {

		// The workspace URL is computed once and cached for later calls; if building it fails it
		// stays null and is retried on the next call.
		if (workspaceURL == null) {
			try {
				workspaceURL = org.aldetec.util.file.FileUtils.getFileURL(appendTrailingSeparator(ResourceLoader.getWorkspaceContainer().getLocation().toPortableString()));
			} catch (MalformedURLException e) {
				GuiPlugin.log(e);
			}
		}
		// Plugin resolvers take precedence over every built-in kind of resource.
		ICommonResource workspaceResource = findPluginResource(
				workspaceURL, fileURL, resourceLoader, graph);
		if (workspaceResource != null) {
			return workspaceResource;
		}
		
		// Remote URLs are returned before any workspace lookup.
		if (org.aldetec.util.file.FileUtils.isRemoteFile(fileURL)) {
			return new UrlResource(projectPath, fileURL);
		}
		// Workspace files are preferred over plain file-system files, so they are tracked as
		// Eclipse resources.
		EclipseIResource eclipseResource = resourceLoader.getEclipseResource(workspaceURL, fileURL);
		if (eclipseResource != null) {
			return eclipseResource;
		}
		
		URL fileURLQ = null;
		try {
			if (projectPath == null) {
				projectPath = workspaceURL;
			}
			fileURLQ = org.aldetec.util.file.FileUtils.getFileURL(projectPath, fileURL);
			// Only the "file" protocol becomes a FileResource; any other protocol falls through to
			// RemoteResource.
			if (fileURLQ.getProtocol().equals("file")) {
				return new FileResource(org.aldetec.util.file.FileUtils.convertUrlToFile(fileURLQ));
			}
		} catch (MalformedURLException e) {
			//do nothing, optimistic approach
		} 
		return new UrlResource(projectPath, fileURL);
	}
	
	private static ResourceLoader findResourceLoader(ETLGraph graph,
			URL baseURL) {
		if (graph != null) {
			return graph.getResourceLoader();
		} else if (baseURL != null) {
			String path = toContextPath(baseURL.getPath());

			IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
			for (IProject project : wsRoot.getProjects()) {
				try {
					String projectPathSlash = toContextPath(project
							.getLocationURI().getRawPath());
					// Both sides are normalized to "/path/" form so that the comparison ignores
					// missing leading or trailing slashes.
					if (URIUtil.fromString(path).toString().equals(projectPathSlash)) {
						return new ResourceLoader(project);
					}
				} catch (Exception e) {
					GuiPlugin.logErrorMessage(HeuristicMessages.ResourceUtil_URIError, e);
				}
			}
		}

		// No graph and no matching project give a loader with no project.
		return new ResourceLoader(null);
	}
	
	private static String toContextPath(String sPath) {
		// After normalizing, a leading and trailing slash are ensured; "a/b" becomes "/a/b/".
		sPath = URLStringUtils.normalizeFilePath(sPath);
		if (!sPath.startsWith("/")) {
			sPath = "/" + sPath;
		}
		if (!sPath.endsWith("/")) {
			sPath += "/";
		}
		return sPath;
	}
	
    /**
     * Gets project relative resource path.
     * <br>
     * If the resource is not relative to the project, the string form
     * of its URL is returned instead.
     * @param resource
     * @return
     */
    public static String toProjectPath(ICommonResource resource) {
    	String relativePath = resource.toProjectPath();
    	if (relativePath != null) {
    		return relativePath;
    	}
    	URL url = null;
		try {
			url = resource.toURL();
		} catch (MalformedURLException e) {
			GuiPlugin.log(e);
		}
    	// If toURL failed, url is null and is passed on as such.
    	return org.aldetec.util.file.FileUtils.convertUrlToString(url);
    }
    
    public static ExString toProjectPath(ETLGraph graph, ICommonResource resource) {
    	URL url = null;
		try {
			url = resource.toURL();
		} catch (MalformedURLException e) {
			GuiPlugin.log(e);
		}
		String sAbsPath = org.aldetec.util.file.FileUtils.convertUrlToString(url);
    	ExString absPath = new ExString(sAbsPath, graph);
    	// A path in which graph parameters can be found wins over the project-relative form.
    	ExString infPath = absPath.inferAllParameters(true);
    	if (!absPath.equals(infPath)) {
    		return infPath;
    	}
    	String relativePath = resource.toProjectPath();
    	if (relativePath != null) {
    		// A project-relative path is also given the chance to be rewritten with graph
    		// parameters.
    		return new ExString(relativePath, graph).inferAllParameters(true);
    	}
    	return absPath;
    }

	private static ICommonResource findPluginResource(URL projectPath, String fileURL, ResourceLoader rl, ETLGraph graph) {
		for (ResourceResolver provider : ResourceURLProviders.getProviders()) {
			ICommonResource resource = provider.resolve(projectPath, fileURL, rl, graph);
			if (resource != null) {
				return resource;
			}
		}
		return null;
	}

	/**
	 * Gets URL from common resource.
	 * @param resource
	 * @return
	 * @throws MalformedURLException 
	 */
	@Deprecated
	public static URL toURL(ICommonResource resource) throws MalformedURLException {
		URL url = null;
		if (resource instanceof EclipseIResource) {
			IResource iResource = ((EclipseIResource) resource).getIResource();
			// Plugin resolvers may supply their own URL for workspace resources; the first
			// non-null one is used.
			for (ResourceResolver resourceProvider : ResourceURLProviders.getProviders()) {
				url = resourceProvider.getResourceUrl(iResource);
				if (url != null) {
					return url;
				}
			}
		}
		// Directories get a trailing separator so that the URL denotes a folder.
		String sURL = resource.isDirectory() ? 
				appendTrailingSeparator(resource.toAbsolutePath())	:
					resource.toAbsolutePath();
		return org.aldetec.util.file.FileUtils.getFileURL(sURL);
	}
	
	public static String getStringFromURLDialog(Shell parentShell, URLDialogConfiguration configuration) {
		IPath path = null;
		ETLGraph graph = configuration.getGraph();
		if (graph != null) {
			ResourceLoader loader = graph.getResourceLoader();
			// The project location of the graph's loader becomes the dialog's starting path.
			path = loader.getProjectContainer().getLocation();
		}
		String projectPath = path != null ? path.toString() : null; 
		return getStringFromURLDialog(parentShell, projectPath, null, configuration);
	}
	
	/**
	 * 
	 * @param parentShell
	 * @param inputPath, may be null
	 * @param configuration
	 * @return
	 */
	public static String getStringFromURLDialog(Shell parentShell, String inputPath, URLDialogConfiguration configuration) {
		return getStringFromURLDialog(parentShell,  inputPath, null, configuration);
	}

	/**
	 * 
	 * @param parentShell
	 * @param inputPath, may be null
	 * @param graph, may be null
	 * @param configuration, may be null
	 * @return uri of resource selected in dialog or null;
	 */
	public static String getStringFromURLDialog(Shell parentShell, String inputPath, ETLGraph graph, URLDialogConfiguration configuration) {
		URLDialog dialog = new URLDialog(parentShell);
		// The default configuration asks for a single file, which need not already exist.
		if (configuration == null) {
			configuration = new URLDialogConfiguration(graph);
			configuration.setSingleURL(true);
			configuration.setDictionaryEnum(null);
			configuration.setFieldEnum(null);
			configuration.setMandatoryExistingFile(false);
			configuration.setSelectionModeEnum(SelectionModeEnum.FILE_ONLY);
		}
		dialog.setConfiguration(configuration);
		dialog.setInputData(inputPath);
		// Cancelling gives null, not an empty string.
		if (dialog.open() == URLDialog.CANCEL) {
			return null;
		}
		return dialog.getResult();
	}

	public static void ensureSync(IFile file) {
		// Only the file itself is refreshed, and only when it is out of sync with the file system.
		if (!file.isSynchronized(IResource.DEPTH_ZERO)) {
			try {
				file.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
			} catch (CoreException e) {
				// A failed refresh is logged as a warning and the file is left as it was.
				GuiPlugin.logWarning("Failed to synchronize " + file, e);
			}
		}
	}
	
	/**
	 * Returns normalized {@link URL} for resource from given {@link IResource}.
	 * @param resource
	 * @return {@link URL} or null in case of error
	 */
	public static URL getResourceURL(IResource resource) {
		String uri = ProjectUtils.getProperUri(resource);
		// The project's own loader is used, so resolution does not depend on an open graph.
		ICommonResource res = getResource(new ResourceLoader(resource.getProject()), null, uri);
		try {
			return res.toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
