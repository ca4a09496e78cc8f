package com.tordarel.gui;

import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.utils.ProjectUtils;

import org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;

/**
 * Drop listener that turns dragged files and folders into creation requests on the graph viewer.
 * Paths with an excluded extension are filtered out before they reach the factory.
 */
public class ComponentDropTargetListener extends AbstractTransferDropTargetListener {
	
	private static Logger logger = Logger.getLogger(ComponentDropTargetListener.class);
	
	private FilePathCreationFactory dropHandler;
	
	/**
	 * Strips "file:" and, only when a drive letter follows, the slash before it:
	 * "file:/C:/workspace/project/" becomes "C:/workspace/project/", while "file:/home/p/" becomes
	 * "/home/p/".
	 */
	private static final Pattern fileUriPattern = Pattern.compile("file:(/(?=\\w:))?"); // e.g. file:/C:/workspace/project/
	private static final Pattern rseUriPattern = Pattern.compile("rse://([^/]*?)/.*");
	private static final Pattern rseDirPattern = Pattern.compile("^rse://[^/]+/[^/]+/");
	private static final Pattern rseHostPattern = Pattern.compile("^rse://[^/]+/");
	private static final Pattern rseFilePattern = Pattern.compile("^rse://[^/]+/[^/]+/.+");
	
	private final Set<java.lang.String> excludedExtensions;
	
	/** 
	 * @param editorClass class of the editor (from which the viewer originated) or null
	 */
	public ComponentDropTargetListener(EditPartViewer viewer, Transfer xfer, Class<?> editorClass) {
		super(viewer, xfer);
		// Only these two viewer types get a drop handler. For any other viewer, dropHandler stays
		// null.
		if (viewer instanceof ScrollingGraphicalViewer) {
			dropHandler = new ObjectCreationTool(viewer, new FileComponentFactory(viewer));
		} else if (viewer instanceof TreeViewer) {
			dropHandler = new ObjectCreationTool(viewer, new StringObjectFactory(viewer));
		}
		excludedExtensions = getExcludedExtensions(editorClass);
	}
	
	public ComponentDropTargetListener(EditPartViewer viewer) {
		this(viewer, LocalSelectionTransfer.getTransfer(), null);
	}
	
	public ComponentDropTargetListener(EditPartViewer viewer, Class<?> editorClass) {
		this(viewer, LocalSelectionTransfer.getTransfer(), editorClass);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.gef.dnd.AbstractTransferDropTargetListener#updateTargetRequest
	 * ()
	 */
	@Override
	protected void updateTargetRequest() {
		((CreateRequest) getTargetRequest()).setLocation(getDropLocation());
	}
	
	@Override
	protected void handleDrop() {
		java.lang.String[] fullPaths = getEventPaths();
		java.lang.String[] allowedFilePaths = filterAllowedPaths(fullPaths);
		// The array is also empty when the event data is neither a String[] nor a tree selection.
		// The drop is refused and super.handleDrop is skipped, so no create request runs.
		if (allowedFilePaths.length == 0) {
			// is trying to drop something unallowed
			getCurrentEvent().detail = DND.DROP_NONE;
			return;
		}
		// The paths must reach the factory before super.handleDrop executes the create request.
		dropHandler.addFilePaths(allowedFilePaths);
		super.handleDrop();
	}
	
	/**
	 * Returns paths of the selected files and folders prefixed by the location of their project
	 * (a sandbox URL for remote projects). Paths from a project on another server than the graph are skipped.
	 */
	private java.lang.String[] collectProjectPaths(ITreeSelection selection, boolean isGraphLocal, ETLGraph graph) {
		List<java.lang.String> list = new ArrayList<java.lang.String>(selection.getPaths().length);
		boolean isPathLocal = false;
		for (TreePath path : selection.getPaths()) {
			
			// Get full path to file/folder (File or Folder class)
			java.lang.Object obj = path.getSegment(path.getSegmentCount() - 1);
			
			// We expect File or Folder class
			if (!(obj instanceof IFile || obj instanceof IFolder)) {
				// Selected projects and other non-file segments are skipped, not turned into
				// paths.
				logger.warn("TreePath should contain File or Folder class but instance is " + obj);
			} else {
				IResource fileOrFolder = (IResource) path.getSegment(path.getSegmentCount() - 1);
				// Get the project, the first path segment (Project class)
				obj = path.getSegment(0);
				
				// We expect Project class
				if (!(obj instanceof IProject)) {
					logger.warn("TreePath should contain Project class but instance is " + obj);
					continue;
				}
				
				IProject project = (IProject) obj;
				java.lang.String projectPath = project.getLocationURI().toString();
				// Locality is decided by the scheme. If decoding fails, the still-encoded path is
				// kept.
				isPathLocal = !projectPath.startsWith("rse://");
				try {
					projectPath = URLDecoder.decode(projectPath, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// Resources whose locality differs from the graph's are skipped.
				if (isGraphLocal != isPathLocal) {
					continue;
				}
				
				if (!isGraphLocal) {
					// check if the server is the same
					java.lang.String graphUri = graph.getContainer().getLocationURI().toString();
					Matcher serverMatcher = rseUriPattern.matcher(graphUri);
					// The two fallbacks differ, so a URI that doesn't match the RSE pattern on
					// either side never counts as the same server.
					java.lang.String serverFromGraph = serverMatcher.matches() ?
							serverMatcher.group(1) :
								"SERVER";
					
					Matcher pathMatcher = rseUriPattern.matcher(projectPath);
					java.lang.String serverFromPath = pathMatcher.matches() ?
							pathMatcher.group(1) :
								"PATH";
					
					if (!serverFromGraph.equals(serverFromPath)) {
						// the server is not the same
						continue;
					}
				}

				if (!isPathLocal) {
					if (rseFilePattern.matcher(projectPath).matches()) {
						// dropping file
						projectPath = rseDirPattern.matcher(projectPath).replaceFirst("sandbox://");
					} else {
						projectPath = rseHostPattern.matcher(projectPath).replaceFirst("sandbox://");
					}

					// The project-relative path is appended directly, so it needs the separator.
					if (!projectPath.endsWith("/")) {
						projectPath = projectPath + "/";
					}
				} else {
					// remove file: from e.g. file:/C:/workspace/project/
					projectPath = fileUriPattern.matcher(projectPath).replaceFirst("");
					// ensure the trailing slash
					projectPath = projectPath.charAt(projectPath.length() - 1) == '/' ? projectPath : projectPath + "/";
				}
				// e.g. projectPath = sandbox://Web/graph/data-in/customers.txt
				// e.g. projectPath = D:/workspace/project/data-in/customers.txt
				
				list.add(projectPath + fileOrFolder.getProjectRelativePath().toString());
			}
		}
		// The array is empty when nothing in the selection qualified.
		return list.toArray(new java.lang.String[list.size()]);

	}
	
	@Override
	protected Request createTargetRequest() {
		CreateRequest request = new CreateRequest();
		request.setFactory(dropHandler);
		return request;
	}
	
	/**
	 * Sets the cursor at drag start. Transfers other than a local tree selection are allowed as a
	 * copy here and filtered only at drop time.
	 */
	@Override
	public void dragEnter(DropTargetEvent event) {
		
		try {
			java.lang.String[] dndPaths = getSelectionPaths();
			boolean containsAllowedFile = containsAllowedPath(dndPaths);
			
			if (containsAllowedFile) {
				event.detail = DND.DROP_COPY;
			} else {
				event.detail = DND.DROP_NONE; // sets cursor to stop icon
			}
		} catch (GuiRuntimeException ex) {
			// dragged data is not a local tree selection
			event.detail = DND.DROP_COPY;
		}
		
		// calls setCurrentEvent
		super.dragEnter(event);
	}
	
	/**
	 * Returns file paths currently being dragged to the viewer.
	 * Has to be called while drag is in progress.
	 */
	private java.lang.String[] getEventPaths() {
		// A String[] comes from an external file drop. Any other data yields an empty array, which
		// handleDrop refuses.
		DropTargetEvent event = getCurrentEvent();
		java.lang.Object data = event.data;
		java.lang.String[] fullPaths = new java.lang.String[0];
		
		if (data instanceof java.lang.String[]) { // external dnd from File explorer
			fullPaths = (java.lang.String[]) getCurrentEvent().data;
		} else if (getCurrentEvent().data instanceof ITreeSelection) { // dnd of a tree selection
			ITreeSelection treeSelection = (ITreeSelection) getCurrentEvent().data;
			fullPaths = getTreeSelectionPaths(treeSelection);
		} else {
			logger.error("Drop expects TreeSelection in event data and it's: " + getCurrentEvent().data); 
		}
		return fullPaths;
	}
	
	/**
	 * Returns file paths of the local tree selection currently being dragged.
	 * Has to be called while drag is in progress.
	 */
	private java.lang.String[] getSelectionPaths() throws GuiRuntimeException {
		// Throws GuiRuntimeException both for other transfer types and for non-tree selections;
		// dragEnter relies on this.
		Transfer transfer = getTransfer();
		if (transfer instanceof LocalSelectionTransfer) {
			LocalSelectionTransfer localSelectionTransfer = (LocalSelectionTransfer) transfer;
			ISelection selection = localSelectionTransfer.getSelection();
			if (selection instanceof ITreeSelection) {
				ITreeSelection treeSelection = (ITreeSelection) selection;
				return getTreeSelectionPaths(treeSelection);
			} else {
				// this is not project explorer, doesn't know what to do with it
			}
		} else {
			// this is not project explorer, doesn't know what to do with it 
			throw new GuiRuntimeException();
		}
		throw new GuiRuntimeException();
	}
	
	/** Collects paths for the selected resources (File or Folder). */
	private java.lang.String[] getTreeSelectionPaths(ITreeSelection treeSelection) {
		// The viewer contents model must be an ETLGraph, or the cast throws ClassCastException.
		ETLGraph model = (ETLGraph) getViewer().getContents().getModel();
		boolean isGraphLocal = ProjectUtils.isLocal(model.getContainer());
		return collectProjectPaths(treeSelection, isGraphLocal, model);
	}
	
	/**
	 * True if at least one path carries none of the excluded extensions. An empty array gives
	 * false, which shows the stop cursor.
	 */
	private boolean containsAllowedPath(java.lang.String[] filePaths) {
		boolean listContainsUnexcludedFile = false;
		for (java.lang.String filePath : filePaths) {
			
			boolean fileHasExcludedExtension = false;
			for (java.lang.String excludedExtension : excludedExtensions) {
				if (FileComponentFactory.hasExtension(filePath, excludedExtension)) {
					fileHasExcludedExtension = true;
					break;
				}
			}
			
			if (!fileHasExcludedExtension) {
				listContainsUnexcludedFile = true;
				break;
			}
		}
		
		return listContainsUnexcludedFile;
	}
	
	private java.lang.String[] filterAllowedPaths(java.lang.String[] filePaths) {
		// Duplicate paths collapse, and the result order is not the drag order.
		Set<java.lang.String> filteredFilePaths = new HashSet<java.lang.String>();
		for (java.lang.String filePath : filePaths) {

			boolean addFile = true;
			for (java.lang.String unallowedExtension : excludedExtensions) {
				if (FileComponentFactory.hasExtension(filePath, unallowedExtension)) {
					addFile = false;
					break;
				}
			}
			
			if (addFile) {
				filteredFilePaths.add(filePath);
			}
		}

		return filteredFilePaths.toArray(new java.lang.String[0]);
	}
	
	/**
	 * @param editorClass class of the editor (from which the viewer originated) or null
	 */
	private Set<java.lang.String> getExcludedExtensions(Class<?> editorClass) {
		// Only MultiPageGraphEditor excludes "jbf". Null or any other class filters nothing.
		if (MultiPageGraphEditor.class.equals(editorClass)) {
			Set<java.lang.String> set = new HashSet<java.lang.String>();
			set.add("jbf");
			return Collections.unmodifiableSet(set);
		} else {
			return Collections.emptySet();
		}
	}
}
