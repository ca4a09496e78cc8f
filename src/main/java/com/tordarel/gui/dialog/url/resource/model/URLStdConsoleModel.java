/*
 * Stands in for the standard console, which has no file system behind it. Every query returns a
 * fixed answer, the mutating calls do nothing, and no state is kept.
 */
package com.tordarel.gui.dialog.url.resource.model;

/**
 * Model for the url resource - for URLs with 'standard-console' protocol.
 */
public class URLStdConsoleModel implements IResourceModel {
	 
	@Override
	public boolean canRead() {
		return true;
	}
 
	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public String getCurrentDirectory() {
		return null;
	}

	@Override
	public long getLastModified() {
		return 0;
	}

	@Override
	public long getLength() {
		return 0;
	}

	@Override
	public Object getResource() {
		return null;
	}

	public URLResource getURLResource() {
		return null;
	}

	@Override
	public boolean isDirectory() {
		// Reported as a directory, yet listURLResources returns null, so callers cannot assume a
		// listing exists.
		return true;
	}

	@Override
	public URLResource[] listURLResources() {
		return null;
	}

	@Override
	public boolean isRoot() {
		return false;
	}
	
	@Override
	public void setResource(Object resource) {
	}

	@Override
	public void release() {
	}

	@Override
	public String getResourceString() {
		// The resource string is the fixed "-", while getResource and getURLResource both return
		// null.
		return "-";
	}
	@Override
	public boolean mkDir(String directory) {
		return true;
	}

	@Override
	public boolean createFile() {
		return false;
	}
	@Override
	public boolean createFileSupported() {
		return false;
	}
	@Override
	public URLResource getParent() {
		return null;
	}
	@Override
	public void validateConnection() throws Exception {
	}
}
