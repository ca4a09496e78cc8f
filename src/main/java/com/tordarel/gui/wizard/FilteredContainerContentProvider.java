/*
 * Supplies the children of workspace containers to a tree viewer, narrowed in two optional ways.
 * Files can be limited to given extensions. With a filter container set, each ancestor of that
 * container shows only the next container on the path down to it. Without a filter container, the
 * workspace root yields its projects, and only the open ones unless closed projects are to be
 * shown. Member listing goes through getMemberChildren, which reuses the list fields as scratch
 * space and returns an array built from them.
 */
package com.tordarel.gui.wizard;

import com.tordarel.commons.Assert;
import com.tordarel.commons.collections.Collections;

import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.internal.ide.misc.ContainerContentProvider;

/**
 * Class provides content of hierarchical tree for
 * TreeViewer.
 *
 * Content of container is filtered.
 * Only subpath of existing path is displayed. 
 * 
 */
public class FilteredContainerContentProvider extends ContainerContentProvider {
	/**
	 * Kept here as well as in the superclass because getChildren reads it when it lists the root's
	 * projects.
	 */
	protected boolean showClosed;
	protected String[] extensions;
    private ArrayList otherChildren = new ArrayList();
    private ArrayList fileChildren = new ArrayList();
    private ArrayList openProjects = new ArrayList();
	private IContainer filterContainer;
	
	/**
	 * Constructor
	 */
	public FilteredContainerContentProvider(String [] filterExtensions, IContainer filterContainer) {
		super();
		this.extensions = filterExtensions;
		// A null container leaves the provider in unfiltered mode; setFilterContainer itself
		// asserts that its argument is not null.
		if ((filterContainer != null) ) {
			setFilterContainer(filterContainer);
		}
	}

    /**
     *  @See org.eclipse.ui.internal.ide.misc.ContainerContentProvider#showClosedProjects(boolean)
     */
    public void showClosedProjects(boolean show) {
    	this.showClosed = show;
    	super.showClosedProjects(show);
    }
    
    /**
     * @see org.eclipse.ui.internal.ide.misc.ContainerContentProvider#getChildren(Object)
     */
    public Object[] getChildren(Object element) {
    	if (filterContainer != null) {
    		return getFilteredChildren(element);
    	}
    	else {
    		if (element instanceof IWorkspaceRoot) {
    			IProject[] allProjects = ((IWorkspaceRoot) element).getProjects();
    			if (showClosed) {
    				return allProjects;
    			}
    			// openProjects is refilled on every call, and its contents are returned as an
    			// array.
    			this.openProjects.clear();
    			for (int i = 0; i < allProjects.length; i++) {
    				if (allProjects[i].isOpen()) {
    					this.openProjects.add(allProjects[i]);
    				}
    			}
    			return this.openProjects.toArray();
    		}
    		if (element instanceof IContainer) {
    			return getMemberChildren((IContainer) element);
    		}
    		return Collections.EMPTY_ARRAY;
    	}
    }
    
    /**
	 * Method sets filter container
	 * 
	 * @param container
	 */
	public void setFilterContainer(IContainer container) {
		Assert.notNull(container, "filter container null");
		this.filterContainer = container;
	}
	
	private Object[] getFilteredChildren(Object element) {
		if (element instanceof IContainer) {
			IContainer cont = (IContainer) element;
			// The filter container itself, and any container that is not its ancestor, lists its
			// real members. Example with filter /proj/src/main: the root shows only proj, /proj
			// shows only src, /proj/src shows only main, and /proj/src/main shows its members.
			if (filterContainer.getFullPath().equals(cont.getFullPath())
				|| !cont.getFullPath().isPrefixOf(filterContainer.getFullPath())) {
				return getMemberChildren((IContainer) element);
			}
			IPath filterPath = filterContainer.getFullPath();
			// The first segment of the filter path after the current container's segments names
			// the next step. For /proj with filter /proj/src/main this is src.
			String nextContainerName = filterPath.removeFirstSegments(cont.getFullPath().segmentCount()).segment(0);
			IContainer nextCont = null;
			switch (cont.getType()) {
				case IResource.FOLDER:
				case IResource.PROJECT:
					nextCont = cont.getFolder(new Path(nextContainerName));
					break;
				case IResource.ROOT:
					nextCont = ((IWorkspaceRoot) cont).getProject(nextContainerName);
					break;
			}
			Assert.notNull(nextCont, "can't find container: " + nextContainerName);
			return new Object[] {nextCont};
		}
		return Collections.EMPTY_ARRAY;
	}

	private Object[] getMemberChildren(IContainer container) {
		// A container that is not accessible yields no children.
		if (container.isAccessible()) {
			try {
				this.otherChildren.clear();
				this.fileChildren.clear();
	            IResource[] members = container.members();
	            for (int i = 0; i < members.length; i++) {
	            	if (members[i].getType() == IResource.FILE) {
	            		this.fileChildren.add(members[i]);
	            	} else {
	            		this.otherChildren.add(members[i]);
	            	}
	            }
	
	            // Non-file members come first in their member order, followed by the files. The
	            // files are limited to the listed extensions when extensions is not null.
	            if (this.extensions != null) {
	            	this.otherChildren.addAll(ResourceFilterUtils.filterByExtension(this.fileChildren, extensions));
	            } else {
		            this.otherChildren.addAll(this.fileChildren);
	            }
	            return this.otherChildren.toArray();
            } catch (CoreException e) {
            	Assert.fail(e);
            }
		}
		return Collections.EMPTY_ARRAY;
	}
	
}
