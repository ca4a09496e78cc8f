/*
 * Browser for files inside the workspace; it accepts an address only when that address resolves to
 * a workspace resource.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.handler.ResourceHandler;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.ResourceLoader;
import com.tordarel.gui.utils.ResourceUtil;

import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.aldetec.util.file.FileURLParser;

/**
 * <p>
 * Browser used for browsing files in a workspace project.
 * 
 *
 */
public class WorkspaceBrowser extends VirtualBrowser{
	
	public WorkspaceBrowser(ResourceHandler resourceHandler) {
		super(resourceHandler);
	}

	public WorkspaceBrowser(ResourceHandler resourceHandler, URL projectURL, IProject project) {
		super(resourceHandler, projectURL, project);
	}

	/**
	 * The resolved address is reduced by FileURLParser.getSimplePathOrServer and looked up
	 * relative to contextURL, through the project's ResourceLoader when a project is set and
	 * through the dialog's graph otherwise; only an EclipseIResource result counts as supported.
	 */
	@Override
	public boolean isAddressSupported(URLDialogDataElement dataElement) {
		String address = dataElement.getURLDataResolved();
		address = FileURLParser.getSimplePathOrServer(address);

		if(project != null) {
			return (ResourceUtil.getResource(new ResourceLoader(project),contextURL, address) instanceof EclipseIResource);
		} else {
			return (ResourceUtil.getResource(URLDialogDataElement.getGraph(), contextURL, address) instanceof EclipseIResource);
		}
	}
}
