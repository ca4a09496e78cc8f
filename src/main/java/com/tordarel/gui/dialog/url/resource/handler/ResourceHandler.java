package com.tordarel.gui.dialog.url.resource.handler;

import com.tordarel.gui.dialog.url.resource.model.IResourceModel;

import java.net.URL;

/***
 * Creates resource handler.
 * Resource handler open URI location and validates how URI should be loaded.
 *
 */
public interface ResourceHandler {

	/**
	 * Creates resource model on URI location.
	 * 
	 * @param contextURL
	 * @param fileURL
	 * @return resource to be loaded
	 */
	public IResourceModel createResourceModel(URL contextURL, String fileURL) throws Exception;
}
