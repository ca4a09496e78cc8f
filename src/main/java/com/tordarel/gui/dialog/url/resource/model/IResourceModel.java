/*
 * Contract a URL dialog browser uses to inspect and navigate one resource: its underlying object,
 * its attributes, child listing and parent, directory and file creation, connection checks and
 * release.
 */
package com.tordarel.gui.dialog.url.resource.model;

import java.io.IOException;

public interface IResourceModel {

	Object getResource();
	
	void setResource(Object obj);

	URLResource[] listURLResources() throws IOException;
	
	boolean canRead();
	
	boolean isDirectory();
	
	long getLastModified();
	
	long getLength();
	
	boolean exists();
	
	void validateConnection() throws Exception;
    
	String getCurrentDirectory();
	
	String getResourceString();
	
	boolean isRoot();
	
	void release();

	boolean mkDir(String directory);
	
	URLResource getParent();
	
	boolean createFile();

	boolean createFileSupported();
}
