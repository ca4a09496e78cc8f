/*
 * Carries the resource model involved in a failure, next to the data element and cause that the
 * parent exception holds, so a handler can tell which model failed.
 */
package com.tordarel.gui.dialog.url.exception;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.model.IResourceModel;

/**
 * Exception related to a {@link URLDialogDataElement} and its resource model.
 * 
 *
 */
public class ResourceModelException extends UrlDialogException {

	private static final long serialVersionUID = 40710573960500356L;
	
	private IResourceModel resourceModel;
	
	/**
	 * The message comes from the cause, so a null cause fails in the superclass constructor.
	 */
	public ResourceModelException(URLDialogDataElement dataElement, IResourceModel resourceModel, Exception e) {
		super(dataElement, e);
		
		this.resourceModel = resourceModel;
	}
	
	public IResourceModel getResourceModel() {
		return resourceModel;
	}
}
