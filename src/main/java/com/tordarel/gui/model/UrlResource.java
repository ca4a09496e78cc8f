/*
 * Gives the ICommonResource view of a path string that is resolved against a context URL through
 * FileUtils only when a stream is opened. The same path string is returned as project path,
 * absolute path and name. Existence and readability are always reported as true, so the resource
 * is never a directory, cannot be created and has no resource handler.
 */
package com.tordarel.gui.model;

import com.tordarel.gui.dialog.url.resource.handler.ResourceHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.String;
import java.net.URL;

import org.aldetec.util.file.FileUtils;

/**
 * Implementation of ICommonResource interface for a resource path resolved against a context URL.
 */
public class UrlResource extends CommonResourceBase {
	
	// pathname of the resource
	private String resourcePath;
	/**
	 * Base against which resourcePath is resolved by FileUtils; the constructor stores both values
	 * without checking them.
	 */
	private URL contextUrl;
	
	public UrlResource(URL contextURL, String sResource) {
		resourcePath = sResource;
		this.contextUrl = contextURL;
		
	}
	
	public InputStream getInputStream() throws IOException {
		try {
			return FileUtils.getInputStream(contextUrl, resourcePath);
		} catch (IOException e) {
			throw e;
		}
	}

	public OutputStream getOutputStream() throws Exception {
		return FileUtils.getOutputStream(this.contextUrl, resourcePath, false, -1);
	}

	/**
	 * Copies the stream in 1024-byte chunks into an output stream opened the same way as
	 * getOutputStream, then flushes and closes both streams.
	 */
	public void storeData(InputStream is) throws Exception {
		OutputStream os = FileUtils.getOutputStream(this.contextUrl, resourcePath, false, -1);
		
		byte buffer[] = new byte[1024];
		int len;
		
		while ((len = is.read(buffer)) != -1){
			os.write(buffer, 0, len);
		}
		
		os.flush();
		os.close();
		is.close();
	}

	public String toProjectPath() {
		return resourcePath;
	}
	
	public String toAbsolutePath() {
		return resourcePath;
	}
	
	/**
	 * No check is made, so the sequence-value read in GraphSequence always takes its read branch
	 * for URL resources and never writes the start value first.
	 */
	public boolean exists() {
		return true;
	}
	
	public boolean canRead() {
		return exists();
	}
	
	public void create() {
		throw new UnsupportedOperationException("Cannot create file: " + resourcePath);
	}
	
	/**
	 * Since canRead always returns true, this always returns false.
	 */
	public boolean isDirectory() {
		return !canRead();
	}
	
	public String getName() {
		return resourcePath;
	}
	
	@Override
	public ResourceHandler createResourceHandler() {
		return null;
	}

}
