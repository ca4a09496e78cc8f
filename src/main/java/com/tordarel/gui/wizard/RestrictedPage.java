package com.tordarel.gui.wizard;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import java.net.URI;

import org.eclipse.core.internal.resources.Folder;
import org.eclipse.core.internal.resources.Resource;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A standard, restricted workbench page selection page. user can select the path and filename of some file.
 * 
 */
public class RestrictedPage extends WizardPage  implements ISelectionChangedListener {
	/**
	 * A row in a sorted list needs only the item's name. This class sorts folders first, then
	 * orders items by name with the chosen direction.
	 */
	private static final int DEFAULT_WIDTH = 250;

	private static final TextResource defaultDescription = 
			GraphEditor.getResources().createText("RestrictedPage.DefaultDescription", "Select file within workspace"); //$NON-NLS-1$ //$NON-NLS-2$
	private ResourceViewer viewer;
	private IStructuredSelection selection;
	private String pageDescription;
	private String[] filterExtensions;
	private IContainer rootContainer;
	private boolean multiSelect;
	

	/**
	 * Creates a standard workbench page to select some file.
	 * 
	 * @param selection	selection object of workbench, that can serve as a good starting point to navigate 
	 * @param pageDescription page description
	 * 
	 */
	public RestrictedPage(IStructuredSelection selection, String pageDescription, boolean multiSelect) {
		// A null description falls back to the localized default text.
		super("File selection page", "File selection", null); //$NON-NLS-1$ //$NON-NLS-2$
		setDescription(pageDescription == null? defaultDescription.toString(): pageDescription);
		this.selection = selection;
		this.multiSelect = multiSelect;
	}
	
	/**
	 * Creates a standard workbench page to select some file.
	 * 
	 * @param selection	selection object of workbench, that can serve as a good starting point to navigate 
	 * @param pageDescription page description
	 * 
	 */
	public RestrictedPage(IStructuredSelection selection, String pageDescription, String[] filterExtensions, boolean multiSelect) {
		this(selection,pageDescription,multiSelect);
		this.filterExtensions = filterExtensions;
	}
	
	
	/**
	 * Creates a standard workbench page to select some file with default page description.
	 * 
	 * @param selection	selection object of workbench, that can serve as a good starting point to navigate 
	 * 
	 */
	public RestrictedPage(IStructuredSelection selection, boolean multiSelect) {
		this(selection, null, multiSelect);
	}


	/**
	 * @param parent
	 * 
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite topLevel = new Composite(parent, SWT.NONE);
		
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		// resource tree viewer
		viewer = new ResourceViewer(topLevel, filterExtensions, multiSelect);
		viewer.addSelectionChangedListener(this);
		if (rootContainer != null) {
			viewer.setRootContainer(rootContainer);
		}
		viewer.getViewer().setSorter(new ResourceSorter(true));
		
		// Sets the error message for the initial state. The two clears below then remove any
		// message, so the page opens without an error even if the selection is invalid.
		setPageComplete(validateSelection());

		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
	}
	

	/**
	 * Validates the viewer's values and shows the problem message, if any.
	 * 
	 * @return true, if all values are valid
	 */
	protected boolean validateSelection() {
		boolean valid = true;
		if (!viewer.areAllValuesValid()) {
			setErrorMessage(viewer.getProblemMessage());
			valid = false;
		} else {
			setErrorMessage(null);
		}
		return valid;
	}
	
	/**
	 * Page completion follows validity on every selection change, and the dialog's double-click
	 * finish relies on that.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		setPageComplete(validateSelection());
	}
	
	
	
	/**
	 * Returns the container full path currently selected in
	 * the viewer.
	 * 
	 * @return full path of selected file's parent container
	 */
	public IPath getContainerFullPath() {
		return getContainersFullPaths()[0];
	}
	
	
	/**
	 * Returns the array of container full paths currently selected in
	 * the viewer.
	 * 
	 * @return Full paths of selected files' parent containers
	 */
	public IPath[] getContainersFullPaths() {
		return viewer.getContainersFullPaths();
	}

	
	/**
	 * Returns the array of containers full paths of currently selected files.  
	 * 
	 * @return containers full paths of selected files
	 */
	public IPath[] getFileContainersFullPaths() {
		return viewer.getFileContainersFullPaths();
	}
	
	
	/**
	 * Returns the file viewer used to display files.
	 * 
	 * @return the file viewer used to display files
	 */

	public ResourceViewer getViewer() {
		return viewer;
	}
	
	
	/**
	 * Returns the file name entered in the Viewer.
	 * 
	 * @return Entered file name
	 */
	public String getFileName() {
		return getFileNames()[0];
	}
	
	
	/**
	 * Returns the array of file names entered in the Viewer.
	 * 
	 * @return Files' names
	 */
	public String[] getFileNames() {
		return viewer.getResourceNames();
	}


	/**
	 * Returns file's URI. <b>CAUTION: </b> may or may not correspond to
	 * the path and name accesible within workbench workspace.
	 * 
	 * @return File's URI
	 */
	public URI getFileLocation() {
		return getFileLocations()[0];
	}
	
	
	/**
	 * Returns array of file's URIs. <b>CAUTION: </b> may or may not correspond to
	 * the path and name accesible within workbench workspace.
	 * 
	 * @return Files' URIs array
	 */
	public URI[] getFileLocations() {
		return viewer.getResourceLocations();
	}
	
	
	/**
	 * Sets the root container of the viewer.
	 * 
	 * @param container
	 */
	public void setRootContainer(IContainer container) {
		this.rootContainer = container;
		// Before createControl there is no viewer, so the container is only stored here.
		if (viewer != null) {
			viewer.setRootContainer(container);
		}
	}
	
	
	public class ResourceSorter extends ViewerSorter {
		/** If true, collate in ascending order; else collate in descending. */
		private boolean ascending;

		/**
		 * Initializes sort order.
		 * 
		 * @param ascending
		 *            If true, collate in ascending order; else in descending.
		 */
		public ResourceSorter(boolean ascending) {
			this.ascending = ascending;
		}

		public int compare(Viewer viewer, Object e1, Object e2) {
			Resource s1 = (Resource) e1;
			Resource s2 = (Resource) e2;
			// Folders get -1000 on the left and +1000 on the right, files -1 and +1. Folder
			// against file gives -999 + name order, so the folder comes first. File against folder
			// gives +999. Two folders or two files cancel to 0, leaving only the signed name
			// comparison. This holds while the name difference stays below 999. Casts assume every
			// element is a workspace Resource.
			return ((s1 instanceof Folder) ? -1000 : -1)  + ((s2 instanceof Folder) ? +1000 : 1) + (ascending ? 1 : -1) * s1.getName().compareTo(s2.getName());
		}

		/**
		 * Returns true, if order for this sorter is ascending, false otherwise.
		 * 
		 * @return true, if order for this sorter is ascending, false otherwise.
		 */
		public boolean isAscending() {
			return ascending;
		}

		/**
		 * Reverses sort order.
		 */
		public void toggleOrder() {
			ascending = !ascending;
		}

		@Override
		public void sort(Viewer viewer, Object[] elements) {
			super.sort(viewer, elements);
		}
	}
	
}
