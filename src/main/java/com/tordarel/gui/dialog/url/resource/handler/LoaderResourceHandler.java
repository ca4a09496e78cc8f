/*
 * Builds resource models from resources found through a ResourceLoader. It also reads archive
 * contents through the same loader by overriding getInputStream, which createArchiveModel in
 * StdResourceHandler calls. Unlike the other handlers, createResourceModel returns null instead of
 * throwing when no usable resource exists.
 */
package com.tordarel.gui.dialog.url.resource.handler;

import com.tordarel.gui.dialog.url.resource.model.IResourceModel;
import com.tordarel.gui.dialog.url.resource.model.URLICommonResourceModel;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.IgnoredResource;
import com.tordarel.gui.model.ResourceLoader;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Resource handler specialized for resources obtained through a resource loader.
 * 
 * 
 */
public class LoaderResourceHandler extends StdResourceHandler implements ResourceHandler {


	private ResourceLoader loader;
	
	/**
	 * @param loader
	 *            loader used to look up resources
	 */
	public LoaderResourceHandler(ResourceLoader loader) {
		this.loader = loader;
	}

	/* (non-Javadoc)
	 * @see com.tordarel.gui.dialog.url.resource.handler.ResourceHandler#createResourceModel(java.net.URL, java.lang.String)
	 */
	public IResourceModel createResourceModel(URL contextURL, String fileURL) throws Exception {
		IResourceModel urlSourceModel = null;
		ICommonResource resource = ResourceUtil.getResource(loader, contextURL, fileURL);
		// A missing resource and an IgnoredResource both give a null model.
		if (resource != null && ! (resource instanceof IgnoredResource)) {
			urlSourceModel = new URLICommonResourceModel(resource);
		}
		return urlSourceModel;
	}
	
	@Override
	protected InputStream getInputStream(URL contextURL, String strUrl) throws IOException {
		// Unlike createResourceModel, this method still opens an IgnoredResource.
		ICommonResource resource = ResourceUtil.getResource(loader, contextURL, strUrl);
		if (resource != null) {
			try {
				return resource.getInputStream();
			} catch(IOException e) {
				throw e;
			} catch(RuntimeException e) {
				throw e;
			} catch(Exception e) {
				throw new IOException(e);
			}
		}
		throw new IOException();
	}

}
