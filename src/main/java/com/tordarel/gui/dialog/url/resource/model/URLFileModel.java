/*
 * Presents a local directory by wrapping a java.io.File and turning its children into URLResource
 * entries with normalized paths, sizes and modification times. Listing may replace the held file
 * with its parent, and later calls such as getCurrentDirectory and getParent then act on that
 * directory.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.gui.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import org.aldetec.exception.ComponentNotReadyException;

public class URLFileModel implements IResourceModel {

	private File currentFile;
	
	public URLFileModel(File currentSource) {
		this.currentFile = currentSource;
	}
	
	@Override
	public File getResource() {
		return currentFile;
	}

	@Override
	public void setResource(Object resource) {
		currentFile = (File) resource;
	}
	
	/**
	 * A file is replaced by its parent before listing, and that change stays in currentFile.
	 */
	@Override
	public URLResource[] listURLResources() {
		if (!isDirectory()) {
			currentFile = currentFile.getParentFile();
		}
		File[] files = currentFile.listFiles();
		// listFiles yields null when the path is not a readable directory, and that null is passed
		// on.
		if (files == null) return null;
		int shift = 0;
		URLResource[] urlSources;
		// Except at a filesystem root, slot 0 is a ".." entry and the children shift up by one.
		// For example, three children in a non-root directory give an array of four, with the
		// children at 1 to 3.
		if (currentFile.getParentFile() != null) {
			shift++;
			urlSources = new URLResource[files.length + shift];
			urlSources[0] = new URLResource(currentFile.getParentFile(), FileUtils.normalizeFilePath(currentFile.getParent()), true);
			urlSources[0].setName("..");
		} else {
			urlSources = new URLResource[files.length];
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String absolutePath = FileUtils.normalizeFilePath(file.getAbsolutePath());
			// The directory flag comes from a new File built on the normalized path.
			urlSources[i+shift] = new URLResource(file, absolutePath, isDirectoryPath(absolutePath));
			urlSources[i+shift].setFileSize(getFileLength(file));
			urlSources[i+shift].setName(file.getName());
			urlSources[i+shift].setLastModified(getFileLastModified(file));
		}
		return urlSources;

	}

	@Override
	public boolean canRead() {
		return currentFile.canRead();
	}

	@Override
	public boolean exists() {
		return currentFile.exists();
	}

	@Override
	public boolean isDirectory() {
		return currentFile.isDirectory();
	}
	
	private boolean isDirectoryPath(String filePath){
		return new File(filePath).isDirectory();
	}


	@Override
	public long getLastModified() {
		return getFileLastModified(currentFile);
	}

	private long getFileLastModified(File file) {
		return file.lastModified();
	}

	@Override
	public long getLength() {
		return getFileLength(currentFile);
	}

	private long getFileLength(File file) {
		return file.length();
	}

	/**
	 * A plain file reports its parent. Anything else, including a path that does not exist,
	 * reports its own absolute path.
	 */
	@Override
	public String getCurrentDirectory() {
		if (currentFile.isFile()) {
			return FileUtils.normalizeFilePath(currentFile.getParent());
		} else {
			return FileUtils.normalizeFilePath(currentFile.getAbsolutePath());
		}
	}

	/**
	 * Always false, so getParent stops only when getParentFile returns null.
	 */
	@Override
	public  boolean isRoot() {
		return false;
	}

	@Override
	public void release() {
		
	}

	@Override
	public String getResourceString() {
		return getCurrentDirectory();
	}

	/**
	 * Creates one level only, and returns false if the parent is missing or the directory already
	 * exists.
	 */
	@Override
	public boolean mkDir(String directory) {
		File newDirectory = new File(directory);
		return newDirectory.mkdir();
	}
	
	/**
	 * Unlike the ".." listing entry, this entry is named after the parent directory itself.
	 */
	@Override
	public URLResource getParent() {
		if (isRoot()) return null;
		File parentFile = currentFile.getParentFile();
		if (parentFile == null) return null;
		URLResource urlSources = new URLResource(parentFile, FileUtils.normalizeFilePath(parentFile.getPath()), true);
		urlSources.setName(parentFile.getName());
		return urlSources;
	}

	@Override
	public void validateConnection() throws Exception {
		if (!exists()) {
			throw new FileNotFoundException(currentFile.getPath());
		}
	}

	/**
	 * Creates missing parent directories first. createNewFile returns false when the file already
	 * exists, and either exception also yields false.
	 */
	@Override
	public boolean createFile() {
		try {
			org.aldetec.util.file.FileUtils.makeDirs((URL)null, currentFile.getParent());
			return currentFile.createNewFile();
		} catch (ComponentNotReadyException e) {
			return false;
		} catch (IOException e) {
			return false;
		}	
	}

	@Override
	public boolean createFileSupported() {
		return true;
	}

}
