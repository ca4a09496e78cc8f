/*
 * Adapts an ICommonResource to the resource-model interface. Existence, readability, directory
 * state and the absolute path are delegated to the wrapped resource. The model has no children, no
 * parent and no current directory, and reports -1 for size and modification time.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.gui.model.ICommonResource;

import java.io.IOException;

public class URLICommonResourceModel implements IResourceModel {

	/**
	 * Visible to subclasses and the package.
	 */
	protected ICommonResource commonResource;
	
	public URLICommonResourceModel(ICommonResource resource) {
		this.commonResource = resource;
	}
	
	@Override
	public ICommonResource getResource() {
		return commonResource;
	}

	/**
	 * Throws ClassCastException for anything that is not an ICommonResource.
	 */
	@Override
	public void setResource(Object resource) {
		commonResource = (ICommonResource) resource;
	}

	/**
	 * Always an empty array, never null.
	 */
	@Override
	public URLResource[] listURLResources() throws IOException {
		return new URLResource[0];
	}

	@Override
	public boolean canRead() {
		return commonResource.canRead();
	}

	@Override
	public boolean isDirectory() {
		return commonResource.isDirectory();
	}

	@Override
	public long getLastModified() {
		return -1;
	}

	@Override
	public long getLength() {
		return -1;
	}

	@Override
	public boolean exists() {
		return commonResource.exists();
	}

	@Override
	public void validateConnection() throws Exception {
	}

	@Override
	public String getCurrentDirectory() {
		return null;
	}

	@Override
	public String getResourceString() {
		return commonResource.toAbsolutePath();
	}

	@Override
	public boolean isRoot() {
		return false;
	}

	@Override
	public void release() {
		
	}

	@Override
	public boolean mkDir(String directory) {
		return false;
	}

	@Override
	public URLResource getParent() {
		return null;
	}

	@Override
	public boolean createFile() {
		return false;
	}

	@Override
	public boolean createFileSupported() {
		return false;
	}

}
