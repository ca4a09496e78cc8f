/*
 * A composite holding a drill-down tree of workspace resources, filtered by extension and
 * optionally rooted at a container, that validates the current selection and forwards selection
 * changes to its own listeners. Each selection change keeps the selected IResource objects, reruns
 * validateSelection to set problemType and problemMessage, then notifies registered listeners with
 * the viewer's selection. A selection passes only when it holds files whose project exists, whose
 * names are valid segments and whose paths exist. setSelection and setSelectedContainer expand the
 * ancestors and select a resource from code.
 */
package com.tordarel.gui.wizard;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.DrillDownComposite;

/**
 * Internal viewer for the viewing resources in a project. Displays the resources under selected container.
 */
public class ResourceViewer extends Composite {

	protected static final int MIN_TREE_HEIGHT = 250;
	private static final int WIDTH_HINT = 320;
	private static final int HEIGHT_HINT = 300;

	/**
	 * Problem codes stored in problemType; PROBLEM_NONE is the only value for which
	 * areAllValuesValid returns true.
	 */
	public static final int PROBLEM_NONE = 0;
	public static final int PROBLEM_NO_RESOURCE_SELECTED = 1;
	public static final int PROBLEM_RESOURCE_DOES_NOT_EXIST = 2;
	public static final int PROBLEM_RESOURCE_CONTAINS_SEPARATOR = 3;
	public static final int PROBLEM_PATH_INVALID = 4;
	public static final int PROBLEM_CONTAINER_EMPTY = 5;
	public static final int PROBLEM_PROJECT_DOES_NOT_EXIST = 6;
	public static final int PROBLEM_NAME_INVALID = 7;

	private static final int DEFAULT_HEIGHT = 250;

	private static final TextResource NO_RESOURCE_SELECTED_MESSAGE = GraphEditor.getResources().createText("ResourceViewer.NoResourceSelected", "No resource selected"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final TextResource PROJECT_DOES_NOT_EXIST_MESSAGE = GraphEditor.getResources().createText("ResourceViewer.ProjectDoesNotExist", "Project does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final TextResource RESOURCE_DOES_NOT_EXIST_MESSAGE = GraphEditor.getResources().createText("ResourceViewer.ResourceDoesNotExist", "Resource does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final TextResource RESOURCE_NAME_INVALID_MESSAGE = GraphEditor.getResources().createText("ResourceViewer.ResourceNameInvalid", "Invalid resource name"); //$NON-NLS-1$ //$NON-NLS-2$

	protected TreeViewer viewer;
	private String[] filterExtensions;
	/**
	 * Starts as no-resource-selected, so the viewer reads as invalid until a valid selection is
	 * made.
	 */
	private int problemType = PROBLEM_NO_RESOURCE_SELECTED;
	private String problemMessage = NO_RESOURCE_SELECTED_MESSAGE.toString();

	private IContainer rootContainer;

	/**
	 * Filled from the tree selection or set directly by setSelection and setSelectedContainer;
	 * null until then, which the path and name getters treat as empty.
	 */
	private IResource[] selectedResources;

	/**
	 * Raw list of ISelectionChangedListener objects, cast on use in handleSelectionChanged.
	 */
	private ArrayList listeners = new ArrayList();
	private boolean multiSelection;
	
	/**
	 * Creates new instance of {@link ResourceViewer}
	 * 
	 * @param parent
	 *            - parent composite
	 * @param filterExtensions
	 * 			  - extensions of files that should be in the tree
	 */
	public ResourceViewer(Composite parent, String[] filterExtensions, boolean multiSelection) {
		super(parent, SWT.NONE);
		this.filterExtensions = filterExtensions;
		this.multiSelection = multiSelection;
		
		// The tree is built during construction, so a root container set afterwards goes through
		// setRootContainer's refresh rather than createTree.
		createContents(HEIGHT_HINT);
	}

	/**
	 * Create the tree viewer and associated widgets.
	 * 
	 * @param heightHint
	 *            the vertical size used in the layout hint for the tree
	 */
	protected void createTree(int heightHint) {
		DrillDownComposite drillDown = new DrillDownComposite(this, SWT.BORDER);
		GridData spec = new GridData(GridData.FILL_BOTH);
		spec.widthHint = WIDTH_HINT;
		spec.heightHint = heightHint;
		drillDown.setLayoutData(spec);
		int swtStyle = 0;
		// SWT.MULTI is the only style bit added; without it the tree allows a single selection.
		if (multiSelection) {
			swtStyle |= SWT.MULTI;
		}
		viewer = new TreeViewer(drillDown, swtStyle);
		drillDown.setChildTree(viewer);
		// The content provider gets the root container as it is at this moment; setRootContainer
		// later replaces it through setFilterContainer.
		FilteredContainerContentProvider cp = new FilteredContainerContentProvider(filterExtensions, rootContainer);
		cp.showClosedProjects(false);
		viewer.setContentProvider(cp);
		viewer.setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
		viewer.setSorter(new ViewerSorter());

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();

				// An empty selection resets the problem, clears selectedResources and notifies
				// listeners like any other selection.
				if (selection.isEmpty()) {
					problemType = PROBLEM_NO_RESOURCE_SELECTED;
					problemMessage = NO_RESOURCE_SELECTED_MESSAGE.toString();
				}
				handleSelectionChanged(selection.toArray());
			}
		});

		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				ISelection selection = event.getSelection();
				if (selection instanceof IStructuredSelection) {
					Object item = ((IStructuredSelection)selection).getFirstElement();
	                // Double-clicking toggles the first selected item one level open or closed.
	                if (viewer.getExpandedState(item)) {
	                    viewer.collapseToLevel(item, 1);
	                } else {
	                    viewer.expandToLevel(item, 1);
	                }
				}
			}
		});

		// The whole workspace root is the input; narrowing to the root container and the
		// extensions is done by the content provider.
		viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		
		if (rootContainer != null) {
			viewer.expandToLevel(rootContainer, 1);
		}
	}

	/**
	 * Returns the current problem type.
	 * 
	 * @return the problem type
	 */
	public int getProblemType() {
		return problemType;
	}

	/**
	 * Returns the current problem message.
	 * 
	 * @return the problem message
	 */
	public String getProblemMessage() {
		return problemMessage;
	}

	/**
	 * Returns <code>true</code> if all input field values are complete and
	 * valid.
	 */
	public boolean areAllValuesValid() {
		return problemType == PROBLEM_NONE;
	}

	protected boolean validateProject() {
		boolean result = true;
		// Only the first path's first segment, its project name, is checked; further selected
		// resources in other projects are not checked here.
		IPath[] fullPaths = getContainersFullPaths();
		if (fullPaths == null || fullPaths.length == 0) {
			problemType = PROBLEM_NO_RESOURCE_SELECTED;
			problemMessage = NO_RESOURCE_SELECTED_MESSAGE.toString();
			result = false;
		} else {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			String projectName = fullPaths[0].segment(0);
			if (projectName == null || !workspace.getRoot().getProject(projectName).exists()) {
				problemType = PROBLEM_PROJECT_DOES_NOT_EXIST;
				problemMessage = PROJECT_DOES_NOT_EXIST_MESSAGE.toString();
				result = false;
			}
		}
		return result;
	}

	protected boolean validateSelection() {
		// Before the tree exists there is nothing to validate and the stored problem stays as it
		// was.
		if (viewer == null)
			return false;

		// The problem is reset first so that the first failing check below decides the final type
		// and message.
		problemType = PROBLEM_NONE;
		problemMessage = ""; //$NON-NLS-1$
		
		// Folders alone yield no resource names, so a selection without files fails here as no
		// resource selected.
		if(!validateProject() || !validateResourceNames())
			return false;
		
		IPath[] paths = getFileContainersFullPaths();
		if (paths == null)
			return false;
		
		int i = 0;
		// Both arrays come from the files in selectedResources in the same order, so index i pairs
		// each file's parent path with its name; for /P/a/x.grf the checked path is /P/a/x.grf
		// again.
		for(IPath path : paths) {
			if(!validateResourcePath(path.append(getResourceNames()[i])))
				return false;
			i++;
		}

		return true;
	}
	
	protected boolean validateResourcePath(IPath resourcePath) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();

		// The path is checked for validity as a folder path; it must then also exist as a folder
		// or a file to pass.
		IStatus result = workspace.validatePath(resourcePath.toString(), IResource.FOLDER);
		if (!result.isOK()) {
			problemType = PROBLEM_PATH_INVALID;
			problemMessage = result.getMessage();
			return false;
		}
		
		if (!(workspace.getRoot().getFolder(resourcePath).exists() || workspace.getRoot().getFile(resourcePath).exists())) {
			problemType = PROBLEM_RESOURCE_DOES_NOT_EXIST;
			problemMessage = RESOURCE_DOES_NOT_EXIST_MESSAGE.toString();
			return false;
		}
		
		return true;
	}

	protected boolean validateResourceNames() {
		boolean result = true;
		if (getResourceNames() == null || getResourceNames().length == 0) {
			result = false;
		} else {
			for (String resourceName : getResourceNames()) {
				IPath emptyPath = new Path(""); //$NON-NLS-1$
				// Checking against an empty path tests only whether the name is a valid single
				// segment; any invalid name fails the whole set.
				if (!emptyPath.isValidSegment(resourceName)) {
					result = false;
				}
			}
		}
		
		if (result)
			return true;

		problemType = PROBLEM_NO_RESOURCE_SELECTED;
		problemMessage = NO_RESOURCE_SELECTED_MESSAGE.toString();
		return false;

	}

	/**
	 * Initializes this viewer's controls.
	 * 
	 * @param heightHint
	 *            the vertical size used in the layout hint for the tree
	 *            viewer
	 */
	public void createContents(int heightHint) {
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		setLayout(layout);
		setLayoutData(new GridData(GridData.FILL_BOTH));

		createTree(heightHint);

		// Applied after the tree exists so the dialog font reaches the new widgets.
		Dialog.applyDialogFont(this);
	}

	/**
	 * 
	 * @return containers' full paths
	 */
	public IPath[] getContainersFullPaths() {
		List<IPath> retVal = new ArrayList<IPath>();
		if (selectedResources != null) {
			for (IResource resource : selectedResources) {
				if (resource instanceof IContainer) {
					retVal.add(((IContainer) resource).getFullPath());
				} else if (resource instanceof IFile) {
					// A file contributes its parent folder, so selecting /P/a/x.grf yields /P/a;
					// resources that are neither containers nor files are skipped.
					retVal.add(((IFile) resource).getParent().getFullPath());
				}
			}
		}
		return retVal.toArray(new IPath[0]);
	}

	/**
	 * Returns files' containers' full paths
	 * 
	 * @return files' containers' full paths
	 */
	public IPath[] getFileContainersFullPaths() {
		List<IPath> retVal = new ArrayList<IPath>();
		if (selectedResources != null) {
			for (IResource resource : selectedResources) {
				if (resource instanceof IFile) {
					retVal.add(((IFile) resource).getParent().getFullPath());
				}
			}
		}
		return retVal.toArray(new IPath[0]);
	}

	/**
	 * 
	 * @return files' names
	 */
	public String[] getResourceNames() {
		List<String> retVal = new ArrayList<String>();
		if (selectedResources != null) {
			for (IResource resource : selectedResources) {
				if (resource instanceof IFile) {
					retVal.add(((IFile) resource).getName());
				}
			}
		}
		return retVal.toArray(new String[0]);
	}

	/**
	 * 
	 * @return resources' locations
	 */
	public URI[] getResourceLocations() {
		List<URI> retVal = new ArrayList<URI>();
		if (selectedResources != null) {
			for (IResource resource : selectedResources) {
				// Every selected resource contributes, containers included; the URI may be null
				// for a resource whose location cannot be determined.
				retVal.add(resource.getLocationURI());
			}
		}
		return retVal.toArray(new URI[0]);
	}

	public void setInitialFocus() {
		viewer.getTree().setFocus();
	}

	public void setSelectedContainer(IContainer container) {
		selectedResources = new IResource[] { container };
		List itemsToExpand = new ArrayList();
		IContainer parent = container.getParent();
		// Ancestors are inserted at the front, so the list runs from the workspace root down to
		// the direct parent, e.g. root, P, a for folder /P/a/b.
		while (parent != null) {
			itemsToExpand.add(0, parent);
			parent = parent.getParent();
		}
		viewer.setExpandedElements(itemsToExpand.toArray());
		viewer.setSelection(new StructuredSelection(container), true);
	}
	
	public void setSelection(IResource resource) {
		selectedResources = new IResource[] { resource };
		
		List toExpand = new ArrayList();
		IContainer parent = resource.getParent();
		// Same ancestor walk as setSelectedContainer; expanding these elements reveals the
		// resource before it is selected.
		while (parent != null) {
			toExpand.add(0, parent);
			parent = parent.getParent();
		}
		//reveal all ancestors
		viewer.setExpandedElements(toExpand.toArray());
		//select the resource
		viewer.setSelection(new StructuredSelection(resource), true);
	}

	/**
	 * Handles selection changed in viewer. Updates and validates the selected
	 * resources and notifies all listeners that the selection has changed.
	 * 
	 * @param elements -
	 *            selected elements; only <code>IResource</code> objects are kept.
	 */
	protected void handleSelectionChanged(Object[] elements) {

		// Non-resource elements are dropped, so selectedResources may be shorter than the tree
		// selection.
		List<IResource> retVal = new ArrayList<IResource>();
		for (Object object : elements) {
			if (object instanceof IResource) {
				retVal.add((IResource) object);
			}
		}
		selectedResources = retVal.toArray(new IResource[0]);

		// Validation runs before listeners are told, so they can read getProblemType and
		// getProblemMessage for the new selection.
		validateSelection();
		// fire the selection changed event to our listeners
		if (!listeners.isEmpty()) {
			Iterator iter = listeners.iterator();
			while (iter.hasNext()) {
				ISelectionChangedListener ls = (ISelectionChangedListener) iter.next();
				// Each listener gets a new event whose source is the tree viewer, not this
				// composite, carrying the viewer's current selection.
				ls.selectionChanged(new SelectionChangedEvent(this.viewer, this.viewer.getSelection()));
			}
		}
	}

	/**
	 * Registers a listener for selection changed events in this viewer.
	 * 
	 * @param listener
	 *            <code>ISelectionChangedListener</code>
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	public void setRootContainer(IContainer container) {
		this.rootContainer = container; 
		
		// Without a viewer only the field is stored.
		if (viewer == null)
			return;
		
		((FilteredContainerContentProvider) viewer.getContentProvider()).setFilterContainer(container);
		// The refresh makes the content provider apply the new filter container before that
		// container is expanded one level.
		viewer.refresh(true);
		viewer.expandToLevel(container, 1);

	}

	/**
	 * Returns tree viewer
	 * @return instance of {@link StructuredViewer} class
	 */
	public StructuredViewer getViewer() {
		return this.viewer;
	}
}
