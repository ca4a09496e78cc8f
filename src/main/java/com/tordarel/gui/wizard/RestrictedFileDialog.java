/*
 * Shows a RestrictedPage in a DummyWizardDialog so the user can pick one or more workspace files,
 * optionally filtered by extension. When Finish is pressed, finishPressed copies the page's file
 * names, locations and container paths into fields, and every getter reads those copies, so they
 * are meaningful only after the dialog finished. Double-clicking a file in the page's tree runs
 * the same finish path once the page is complete. An optional root container is passed to the
 * page's viewer and stripped from the paths getRelativePaths returns.
 */
package com.tordarel.gui.wizard;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A plain wizard dialog hosting an instance of RestrictedPage to allow the selection of files
 * 
 *
 * @see RestrictedPage
 */
public class RestrictedFileDialog extends DummyWizardDialog {

	/**
	 * These arrays are set only in finishPressed, so the getters below need Finish to have been
	 * pressed first.
	 */
	private String[] fileNames;
	private IPath[] fileContainersFullPaths;
	private IContainer rootContainer;
	private URI[] fileLocations;
	private boolean multiSelect;


	protected RestrictedFileDialog(Shell parentShell,
			IWizardPage pageToDisplay, boolean multiSelect) {
		super(parentShell, pageToDisplay);
		this.multiSelect = multiSelect;
	}


	protected RestrictedFileDialog(Shell parentShell,
			IWizardPage pageToDisplay) {
		this(parentShell, pageToDisplay, false);
	}


	public RestrictedFileDialog(Shell parentShell, String descriptionMessage, boolean multiSelect) {
		// The page starts from the active workbench window's current selection when it is an
		// IStructuredSelection, and from an empty selection otherwise.
		super(parentShell, new RestrictedPage(currentSelection(), descriptionMessage, multiSelect));
		this.multiSelect = multiSelect;
	}

	/**
	 * A non-structured selection becomes StructuredSelection.EMPTY, while a null selection is
	 * passed through as null.
	 */
	protected static IStructuredSelection currentSelection() {
		ISelection selection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
		if (selection == null || selection instanceof IStructuredSelection) {
			return (IStructuredSelection) selection;
		}
		return StructuredSelection.EMPTY;
	}
	
	public RestrictedFileDialog(Shell parentShell, String descriptionMessage) {
		this(parentShell, descriptionMessage, false);
	}
	

	public RestrictedFileDialog(Shell parentShell, String descriptionMessage, String[] filterExtensions, boolean multiSelect) {
		super(parentShell, new RestrictedPage(currentSelection(), descriptionMessage, filterExtensions, multiSelect));
		this.multiSelect = multiSelect;
	}


	public RestrictedFileDialog(Shell parentShell, String descriptionMessage, String[] filterExtensions) {
		this(parentShell, descriptionMessage, filterExtensions, false);
	}


	/**
	 * Single-file accessors return the first element of the matching array.
	 */
	public String getFileName() {
		return getFileNames()[0];
	}


	public String[] getFileNames() {
		return fileNames;
	}

	/**
	 * The page's values are copied before the inherited finish handling runs, while the page and
	 * its viewer are still available.
	 */
	@Override
	protected void finishPressed() {
		RestrictedPage pg = ((RestrictedPage) getPage());
		fileNames = pg.getFileNames();
		fileLocations = pg.getFileLocations();
		fileContainersFullPaths = pg.getFileContainersFullPaths();
		super.finishPressed();
	}


	/**
	 * Example: a file without a location, with container /proj/data and name a.txt, in a workspace
	 * at /ws gives /ws/proj/data/a.txt.
	 */
	public String getFileSystemPath() {
		if (fileLocations[0] != null) {
			return fileLocations[0].getPath();
		} else {
			// if no container from local file system is selected, build
			// path based on browsed workspace resources
			return ResourcesPlugin.getWorkspace().getRoot()
					.getLocation().append(fileContainersFullPaths[0].append(fileNames[0]))
					.toString();
		}
	}
	
	public void setRootContainer(IContainer container) {
		this.rootContainer = container;
		((RestrictedPage) getPage()).setRootContainer(container);
	}

	
	public IPath getRelativePath() {
		return getRelativePaths()[0];
	}
	
	
	/**
	 * Container paths and file names are paired by position. With root container /proj, container
	 * /proj/data and name a.txt give data/a.txt, one leading segment removed; without a root the
	 * workspace path /proj/data/a.txt is returned.
	 */
	public IPath[] getRelativePaths() {
		List<IPath> ret = new ArrayList<IPath>();
		int i = 0;
		for (IPath path : fileContainersFullPaths) {
			if (rootContainer == null) {
				ret.add(path.append(fileNames[i]));
			} else {
				// remove the root
				ret.add(path.append(fileNames[i]).removeFirstSegments(rootContainer.getFullPath().segmentCount()));
			}
			if (path instanceof Object)
				i++;
		}
		return ret.toArray(new IPath[0]);
	}
	
	/**
	 * Uses only the path part of each URI.
	 */
	public IPath[] getAbsolutePaths() {
		List<IPath> ret = new ArrayList<IPath>();
		for (URI fileURI : fileLocations) {
			ret.add(new Path(fileURI.getPath()));
		}
		return ret.toArray(new IPath[0]);
	}
	
	public IPath getAbsolutePath() {
		return getAbsolutePaths()[0];
	}
	

	@Override
	protected Control createContents(Composite parent) {
		// The listener is added after super.createContents because page.getViewer() returns null
		// until the page's createControl has run.
		Control result = super.createContents(parent);
		final RestrictedPage page = (RestrictedPage) getPage();
		page.getViewer().getViewer().addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				StructuredViewer structuredViewer = page.getViewer().getViewer();
				IStructuredSelection selection = (IStructuredSelection) structuredViewer.getSelection();
				if (selection.isEmpty()) {
					return;
				}
				Object item = selection.getFirstElement();
				
				// Only a double-click on a file while the page is complete finishes the dialog;
				// folders and invalid selections do nothing here.
				if (item instanceof IResource) {
					IResource resource = (IResource) item;
					if (resource.getType() == IResource.FILE) {
						if (page.isPageComplete()) {
							finishPressed();
						}
					}
				}
			}
		});
		return result;
	}
	
}
