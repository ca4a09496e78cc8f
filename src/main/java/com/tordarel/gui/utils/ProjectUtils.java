package com.tordarel.gui.utils;

import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.ETLGraph;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * A utility class responsible for the retrieval and processing of project-related
 * information.
 */
public class ProjectUtils {
	
	/**
	 * A pattern that matches an RSE uri of the form "rse://<account>/<host>/".
	 *
	 */
	private static final Pattern RSE_DIR_PREFIX_PATTERN = Pattern.compile("^rse://[^/]+/[^/]+/");
	
	/**
	 * A pattern that matches an RSE uri of the form "rse://<account>/".
	 */
	private static final Pattern RSE_HOST_PREFIX_PATTERN = Pattern.compile("^rse://[^/]+/");
	
	/**
	 * A pattern that matches an RSE uri of the form "rse://<account>/<host>/<file-path>".
	 */
	private static final Pattern RSE_FILE_PATH_PATTERN = Pattern.compile("^rse://[^/]+/[^/]+/.+");
	
	/**
	 * Nature IDs that start with this prefix mark a clover project; the rest of the ID after the
	 * prefix is the runtime ID.
	 */
	public static final String RUNTIME_NATURE_PREFIX = "com.tordarel.gui.runtime.";
	
	/**
	 * Returns an array with IDs of all natures associated with the given project.
	 * 
	 * @param project		a project
	 * @return
	 * 		an array with IDs of all natures associated with the given project
	 * @throws CoreException
	 */
	public static String[] getProjectNatures(IProject project) throws CoreException {
		IProjectDescription description = project.getDescription();
		return description.getNatureIds();
	}
	
	/**
	 * Returns the ID of the clover runtime nature of the given project, or <code>null</code>
	 * if the project has no clover runtime nature
	 * 
	 * @param project		a project
	 * @return
	 * 		the ID of the clover runtime nature of the given project, or <code>null</code>
	 * 		if the project has no clover runtime nature
	 * @throws CoreException
	 */
	public static String getRuntimeID (IProject project) throws CoreException {
		String[] natures = getProjectNatures(project);
		for (String nature : natures) {
			// The first matching nature wins, so the order returned by the project description
			// decides if there are several.
			if (nature.startsWith(RUNTIME_NATURE_PREFIX)) {
				// there should be only one such nature
				return nature.substring(RUNTIME_NATURE_PREFIX.length()); 
			}
		}
		
		// A project with no natures at all also ends here.
		return null;
	}
	
	/**
	 * Returns <code>true</code> if there is a clover runtime nature associated
	 * with the given project, <code>false</code> otherwise.
	 * 
	 * @param project
	 * @return
	 * 		<code>true</code> if there is a clover runtime nature associated
	 * 		with the given project, <code>false</code> otherwise.
	 * @throws CoreException
	 */
	public static boolean isCloverProject(IProject project) throws CoreException {
		if (getRuntimeID(project) != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Retrieves all clover projects from the current workspace (that is,
	 * all opened projects that contain clover nature)
	 * @return all clover projects from the current workspace
	 */
	public static IProject[] getCloverProjects() {
		List<IProject> cloverProjects = new LinkedList<IProject>();

		// Closed projects are left out, because reading the description of a closed project throws
		// CoreException.
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.isOpen()) {
				try {
					if (isCloverProject(project)) {
						cloverProjects.add(project);
					}
				} catch (CoreException e) {
					// projects whose description cannot be read are skipped
				}
			}
		}
		
		return cloverProjects.toArray(new IProject[cloverProjects.size()]);
	}
	
	/**
	 * Checks whether resource is local or on remote server(rse).
	 * @param resource
	 * @return
	 */
	public static boolean isLocal(IResource resource) {
		
		// getLocationURI returns null when the location is unknown; such a resource counts as not
		// local.
		URI uri = resource.getLocationURI();
		if (uri != null) {
			String scheme = uri.getScheme();
			// A URI with no scheme is taken as a plain local path.
			if (scheme == null) {
				return true;
			}
			return !scheme.equals("rse");
		}
		return false;

	}
	
	/**
	 * Gets the proper uri of a resource.
	 * In case the current file is in a local project, it works just as in the case of resource.getLocationURI().
	 * In case it is in an rse project, the rse prefix is replaced with sandbox://.
	 * Resources other than files get a trailing slash.
	 * @param resource
	 * @return
	 */
	public static String getProperUri(IResource resource) {
		
		// Assumes the resource has a location; a null URI here throws NullPointerException.
		URI uri = resource.getLocationURI();
		String result = uri.toString();
		if ("rse".equals(uri.getScheme())) {
			if(RSE_FILE_PATH_PATTERN.matcher(result).matches()) {
				result = RSE_DIR_PREFIX_PATTERN.matcher(result).replaceFirst("sandbox://");
			} else {
				result = RSE_HOST_PREFIX_PATTERN.matcher(result).replaceFirst("sandbox://");
			}
		}
		// Folders and projects get a trailing slash so that relative references resolve inside
		// them and not beside them.
		if (resource.getType() != IResource.FILE) {
			result = FileUtils.appendTrailingSlash(result);
		}

		return result;
	}
	
	/**
	 * Returns the file that is opened in the editor of the graph, or in the active editor. 
	 * @return the active file
	 */
	public static IFile getEditorInput(ETLGraph graph) {
		// The graph's own editor is preferred; the active editor is only the fallback when there
		// is no graph or the graph has no editor.
		IEditorPart part = (graph == null) ? null : graph.getGraphEditor();
		if (part == null) {
			// Throws if there is no active window, page or editor.
			part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		}
		final IEditorInput input = part.getEditorInput();
		// The cast fails with ClassCastException for editors that do not edit a workspace file.
		IFileEditorInput editorInput = (IFileEditorInput)input;
		
		return editorInput.getFile();
	}
	
	/**
	 * Gets graph editor that is opened in the editor currently. 
	 * @return the graph editor or null if the editor is not graph editor.
	 */
	public static GraphEditor getEditor() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			return null;
		}
		
		IWorkbenchPage page = window.getActivePage();
		if (page == null) {
			return null;
		}
		
		IEditorPart editor = page.getActiveEditor();
		// Only the multi-page graph editor is unwrapped; any other active editor gives null.
		if (editor instanceof MultiPageGraphEditor) {
			MultiPageGraphEditor multiPageGraphEditor = (MultiPageGraphEditor) editor;
			return multiPageGraphEditor.getGraphEditor();
		}
		
		return null;
		
	}
}
