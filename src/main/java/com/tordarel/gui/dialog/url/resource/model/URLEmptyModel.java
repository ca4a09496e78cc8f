/*
 * Placeholder resource model with no backing resource. It reports an existing, readable, non-root
 * directory with no children, zero length and modification time, and a null resource, directory
 * and parent. Its setter, release and connection check do nothing.
 */
package com.tordarel.gui.dialog.url.resource.model;

public class URLEmptyModel implements IResourceModel{

	public boolean canRead() {
		return true;
	}

	public boolean exists() {
		return true;
	}

	public String getCurrentDirectory() {
		return null;
	}

	public long getLastModified() {
		return 0;
	}

	public long getLength() {
		return 0;
	}

	public Object getResource() {
		return null;
	}

	public URLResource getURLResource() {
		return null;
	}

	public boolean isDirectory() {
		return true;
	}

	public URLResource[] listURLResources() {
		return new URLResource[0];
	}

	public boolean isRoot() {
		return false;
	}

	public void setResource(Object obj) {
		
	}

	public void release() {
		
	}

	
	public String getResourceString() {
		return "";
	}

	/**
	 * Reports success without creating anything, whereas file creation is reported as unsupported.
	 */
	public boolean mkDir(String directory) {
		return true;
	}

	public URLResource getParent() {
		return null;
	}

	public void validateConnection() throws Exception {
	}

	public boolean createFile() {
		return false;
	}

	public boolean createFileSupported() {
		return false;
	}
}
