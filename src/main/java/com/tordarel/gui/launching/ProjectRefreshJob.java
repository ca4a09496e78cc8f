/*
 * Eclipse background job that refreshes one resource and everything beneath it from the local file
 * system. A failure is reported as an ERROR status tagged with the GUI plugin's id, not thrown.
 */
package com.tordarel.gui.launching;

import com.tordarel.gui.GuiPlugin;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ProjectRefreshJob extends Job {

    private IResource resource;

    /**
     * Job that refreshes the given <code>resource</code> and all its
     * descendants.
     * 
     * @param resource
     *            the resource to refresh
     */
    public ProjectRefreshJob(String name, IResource resource) {
        super(name);
        this.resource = resource;
    }
    
    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            // DEPTH_INFINITE reaches every descendant, and passing the job's monitor lets progress
            // and cancellation flow through.
            resource.refreshLocal(IResource.DEPTH_INFINITE, monitor);
        } catch (CoreException e) {
            // The CoreException is kept as the status cause so its details stay available.
            return new Status(IStatus.ERROR, GuiPlugin.getID(),
                    "Error occured during refreshing of the graph's project", e);
        }
        return Status.OK_STATUS;
    }
    
}
