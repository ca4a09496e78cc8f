/*
 * Holds one row of a resource listing. It stores the backing object from the model that built it
 * (a File, IResource, ConnectionResource or String), the path shown for it, its name, size and
 * modification time, and whether it is a directory. Size and time stay 0 until set.
 */
package com.tordarel.gui.dialog.url.resource.model;

public class URLResource {

	private Object resource;
	private String pathFile;
	private String name;
	private long fileSize;
	private long lastModified;
	private boolean directory;
	/**
	 * False unless a model sets it.
	 */
	private boolean unknownResource;

	
	public URLResource(Object resource, String pathFile, boolean isDirectory) {
		this.resource = resource;
		this.pathFile = pathFile;
		this.directory = isDirectory;
	}
	
	public Object getResource(){
		return resource;
	}

	public String getPathFile() {
		return pathFile;
	}

	public boolean isDirectory() {
		return directory;
	}

	public long getFileSize() {
		return fileSize;
	}
	
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	
	public void setUnknownResource(boolean unknownResource) {
		this.unknownResource = unknownResource;
	}

	public boolean isUnknownResource() {
		return unknownResource;
	}

	/**
	 * E.g. "/tmp/a ; dir:true".
	 */
	@Override
	public String toString(){
		return String.format("%s ; dir:%s", pathFile, directory);
	}

}
