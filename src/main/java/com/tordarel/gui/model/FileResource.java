/*
 * Presents a local java.io.File as a common resource. Reading, writing, existence checks, creation
 * and naming all go straight to the file, and the resource handler is a FileResourceHandler.
 */
package com.tordarel.gui.model;

import com.tordarel.gui.dialog.url.resource.handler.FileResourceHandler;
import com.tordarel.gui.dialog.url.resource.handler.ResourceHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Implementation of ICommonResource for a file of the local file system.
 */
public class FileResource extends CommonResourceBase {

	private final File file;

	public FileResource(File file) {
		this.file = file;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public OutputStream getOutputStream() throws IOException {
		// Opening the output stream creates the file or truncates existing content.
		return new FileOutputStream(file);
	}

	/** Replaces the file's content with the stream's and closes the stream. */
	public void storeData(InputStream is) throws IOException {
		try {
			// REPLACE_EXISTING lets the copy overwrite an existing file, which Files.copy would
			// otherwise refuse; the finally block closes the stream even if the copy fails.
			Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			is.close();
		}
	}

	public String toProjectPath() {
		// Returns the path exactly as the File was built, possibly relative, not resolved against
		// any project.
		return file.getPath();
	}

	public String toAbsolutePath() {
		return file.getAbsolutePath();
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean canRead() {
		return file.canRead();
	}

	public void create() throws IOException {
		// createNewFile leaves an existing file untouched and returns false, which is ignored
		// here.
		file.createNewFile();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public String getName() {
		return file.getName();
	}

	public ResourceHandler createResourceHandler() {
		return new FileResourceHandler();
	}
}
