/*
 * Common base for dialog browsers that hold one current IResourceModel and replace it as the user
 * navigates. A browser starts on a URLEmptyModel; setInitialData asks the ResourceHandler for a
 * model built from contextURL and the resolved dialog address, and installs it only if the model
 * reports that it exists. setResourceModel releases the outgoing model before storing the new one,
 * and release frees the current one.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.exception.ResourceModelException;
import com.tordarel.gui.dialog.url.resource.handler.ResourceHandler;

import java.io.FileNotFoundException;
import java.net.URL;

import org.eclipse.core.resources.IProject;

/**
 * <p>
 * This class represents an interface for virtual folders represented by several different types of file systems.
 * An {@link IResourceModel} instance is used for browsing the virtual folder. It provides lists of files in the
 * currently browsed folder and is able to navigate to sub-folders and parent folder.  
 * 
 *
 */
public abstract class VirtualBrowser {
	
	protected IResourceModel resourceModel;
	protected URL contextURL;
	protected ResourceHandler resourceHandler;
	protected IProject project;

	public VirtualBrowser(ResourceHandler resourceHandler) {
		this(resourceHandler,null);
	}

	public VirtualBrowser(ResourceHandler resourceHandler, URL contextURL) {
		this(resourceHandler, contextURL, null);
	}

	/**
	 * Both shorter constructors delegate here with null for the values they lack.
	 */
	public VirtualBrowser(ResourceHandler resourceHandler, URL contextURL, IProject project) {
		this.contextURL = contextURL;
		this.resourceModel = new URLEmptyModel();
		this.resourceHandler = resourceHandler;
		this.project = project;
	}
	
	/**
	 * Subclasses decide whether they can browse the dialog's address.
	 */
	public abstract boolean isAddressSupported(URLDialogDataElement dataElement);

	public IResourceModel getResourceModel() {
		return resourceModel;
	}

	public void setContextURL(URL url) {
		this.contextURL = url;
	}

	public URL getContextURL() {
		return contextURL;
	}

	/**
	 * On success the new model replaces the current one through setResourceModel; if it reports
	 * that it does not exist, a ResourceModelException wrapping a FileNotFoundException is thrown
	 * and the current model stays in place.
	 */
	public void setInitialData(URLDialogDataElement dataElement) throws Exception{
		IResourceModel tmpReourceModel;

		try {
			tmpReourceModel = resourceHandler.createResourceModel(contextURL, dataElement.getURLDataResolved());
			if(!tmpReourceModel.exists()) {
				throw new ResourceModelException(dataElement, tmpReourceModel, new FileNotFoundException(dataElement.getURLDataResolved() +" (file or directory not found)"));
			}
			this.setResourceModel(tmpReourceModel);
		} catch (Exception e) {
			throw e;
		}
	}
	
	public void setResourceModel(IResourceModel newReourceModel) {
		//release previous model
		if (resourceModel != null) {
			resourceModel.release();
		}
		resourceModel = newReourceModel;
	}

	/**
	 * Same lookup as setInitialData, but the model is only returned, not installed, and absence is
	 * signalled with a plain FileNotFoundException.
	 */
	public IResourceModel createResourceModel(String initialData) throws Exception{
		IResourceModel reourceModel;
		try {
			reourceModel = resourceHandler.createResourceModel(contextURL, initialData);
			if(!reourceModel.exists()) {
				throw new FileNotFoundException(initialData +" (file or directory not found)");
			}
			return reourceModel;
		} catch (Exception e) {
			throw e;
		}
	}
	
	public void release() {
		if (resourceModel != null) {
			resourceModel.release();
		}
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
	
}
