package com.tordarel.gui.model;

import com.tordarel.gui.dialog.url.resource.handler.ResourceHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.String;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Interface used to work with resources, while abstracting the underlying platform.
 */
public interface ICommonResource {
	
	/**
	 * @return <code>InputStream</code> to read the file's contents
	 * @throws Exception
	 */
	public InputStream getInputStream() throws Exception;
	
	/**
	 * @return <code>OutputStream</code> to store data into the file
	 * @throws Exception
	 */
	public OutputStream getOutputStream() throws Exception;
	
	/**
	 * Stores file's contents
	 * @param is input stream with the data
	 * @throws Exception
	 */
	public void storeData(InputStream is) throws Exception;
	
	/**
	 * Gets project specific path (eg. "../workspace/Project/someFile.txt" -> "Project/someFile.txt")
	 * @return project-specific path to the file
	 */
	public String toProjectPath();
	
	/**
	 * Gets absolute path to the file
	 * @return absolute path to the file
	 */
	public String toAbsolutePath();
	
	/**
	 * Gets file name.
	 * @return file name
	 */
	public String getName();
	
	/**
	 * Checks for file's existence.
	 * @return true if file exists, false otherwise
	 */
	public boolean exists();
	
	/**
	 * Checks if the resource is actually a directory.
	 * @return true if the resource is directory, false otherwise
	 */
	public boolean isDirectory();
	
	/**
	 * Checks for file's readability.
	 * @return true if yes, false if no
	 */
	public boolean canRead();

	/**
	 * Creates the resource.
	 * @throws Exception
	 */
	public void create() throws Exception;
	
	/**
	 * Returns URL to this resource.
	 * @return URL to this resource
	 */
	public URL toURL() throws MalformedURLException;

	/**
	 * @return {@link ResourceHandler} associated with this resource
	 */
	public ResourceHandler createResourceHandler();

	/**
	 * Returns URL to the class loader corresponding to this resource. The returned URL is often the parent directory of
	 * the resource.
	 */
	public URL toClassLoaderURL() throws MalformedURLException;
	
}
