/*
 * Builds resource models for workspace resources. "-" means the console, and wildcards are
 * expanded to their first match. Archive URLs become archive models, and anything else is resolved
 * as an Eclipse resource through a ResourceLoader for the project. A model that does not exist
 * raises FileNotFoundException, and no model at all raises ProtocolNotSupportedException.
 */
package com.tordarel.gui.dialog.url.resource.handler;

import com.tordarel.gui.dialog.url.exception.ProtocolNotSupportedException;
import com.tordarel.gui.dialog.url.resource.model.IResourceModel;
import com.tordarel.gui.dialog.url.resource.model.URLIResourceModel;
import com.tordarel.gui.dialog.url.resource.model.URLStdConsoleModel;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.ResourceLoader;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.FileNotFoundException;
import java.net.URL;

import org.eclipse.core.resources.IProject;

/**
 * Resource handler specialized for workspace project resources.
 * 
 *
 */
public class ProjectResourceHandler extends StdResourceHandler implements ResourceHandler {

	protected IProject project;
	
	/**
	 * @param projectContext
	 */
	public ProjectResourceHandler(IProject projectContext) {
		this.project = projectContext;  // may be null
	}

	/* (non-Javadoc)
	 * @see com.tordarel.gui.dialog.url.resource.handler.ResourceHandler#createResourceModel(java.net.URL, java.lang.String)
	 */
	public IResourceModel createResourceModel(URL contextURL, String fileURL) throws Exception {
		if (fileURL.equals("-")) {
			return new URLStdConsoleModel();
		}
		// if URL is with wild cards, returns URL without wildcards for creating an URLIResourceModel
		fileURL = getFirstFileNameWitoutWildCards(contextURL, fileURL);
			
		IResourceModel urlSourceModel = createArchiveModel(contextURL, fileURL);
		
		if (urlSourceModel == null) {
			// With no project the loader stays null and is passed to ResourceUtil as it is.
			ResourceLoader loader = null;
			if (project != null) {
				loader = new ResourceLoader(project);
			}
			urlSourceModel = loadEclipseModel(loader, contextURL, fileURL);
		}
		// The existence check also applies to archive models created above, not only to Eclipse
		// resources.
		if (urlSourceModel != null && !urlSourceModel.exists()) {
			throw new FileNotFoundException(fileURL + " (file or directory not found)");
		}
		
		if (urlSourceModel == null) {
			throw new ProtocolNotSupportedException(fileURL);
		}
		return urlSourceModel;
	}
	
	private static final IResourceModel loadEclipseModel(ResourceLoader loader, URL contextURL, String fileURL) throws Exception {
		ICommonResource resource = ResourceUtil.getResource(loader, contextURL, fileURL);
		// Only EclipseIResource results become a model; other resource kinds and null give null,
		// which the caller turns into ProtocolNotSupportedException.
		if (resource instanceof EclipseIResource) {
			return new URLIResourceModel( ((EclipseIResource)resource).getIResource() );
		}
		return null;
	}	

}
