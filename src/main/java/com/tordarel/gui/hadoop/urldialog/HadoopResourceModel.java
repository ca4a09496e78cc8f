package com.tordarel.gui.hadoop.urldialog;

import com.tordarel.gui.dialog.url.resource.model.ConnectionResource;
import com.tordarel.gui.dialog.url.resource.model.IResourceModel;
import com.tordarel.gui.dialog.url.resource.model.URLResource;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.aldetec.hadoop.connection.HadoopConnection;
import org.aldetec.hadoop.connection.HadoopConnection.FileStatus;

/**
 * Resource model of a path on HDFS (hdfs://CONNECTION_ID/path), read through the engine's
 * Hadoop connection.
 */
public class HadoopResourceModel implements IResourceModel {

	private ConnectionResource<HadoopConnection> resource;

	public HadoopResourceModel(HadoopConnection connection, String path) {
		resource = new ConnectionResource<HadoopConnection>(connection, connection.getId(), path);
	}

	/**
	 * Builds a URI with only a path component, so characters such as spaces are quoted rather than
	 * rejected; any URISyntaxException is rethrown as an IOException for the callers.
	 */
	private static URI toURI(String path) throws IOException {
		try {
			return new URI(null, null, path, null);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/** @return status of the path, or null if it does not exist or cannot be read */
	private FileStatus getStatus(String path) {
		try {
			return resource.getConnection().getFileSystemService().getStatus(toURI(path));
		} catch (IOException e) {
			return null;
		}
	}

	private String getURL(String path) {
		return "hdfs://" + resource.getServerPath() + path;
	}

	/**
	 * Drops one trailing slash, then cuts at the last slash, and a path with no inner slash maps
	 * to the root. Example: "/a/b/" becomes "/a/b", giving "/a"; "/a" gives "/" because pos is 0.
	 */
	private static String getParentPath(String path) {
		String trimmed = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
		int pos = trimmed.lastIndexOf('/');
		return pos <= 0 ? "/" : trimmed.substring(0, pos);
	}

	private URLResource createResource(String path, String name, boolean directory) {
		// Each item gets its own ConnectionResource with this model's connection and server path,
		// the same type that setResource casts its argument to.
		URLResource item = new URLResource(new ConnectionResource<HadoopConnection>(resource.getConnection(), resource.getServerPath(), path), getURL(path), directory);
		item.setName(name);
		return item;
	}

	@Override
	public Object getResource() {
		return resource;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setResource(Object obj) {
		resource = (ConnectionResource<HadoopConnection>) obj;
	}

	@Override
	public URLResource[] listURLResources() throws IOException {
		String dir = getCurrentDirectory();
		List<URLResource> items = new ArrayList<URLResource>();
		// The root gets no ".." entry; every other directory lists its parent first.
		if (!"/".equals(dir)) {
			items.add(createResource(getParentPath(dir), "..", true));
		}
		for (FileStatus file : resource.getConnection().getFileSystemService().list(toURI(dir))) {
			String path = file.getFile().getPath();
			URLResource item = createResource(path, path.substring(path.lastIndexOf('/') + 1), file.isDirectory());
			item.setFileSize(file.getLength());
			item.setLastModified(file.getModificationTime());
			items.add(item);
		}
		return items.toArray(new URLResource[items.size()]);
	}

	@Override
	public boolean canRead() {
		return exists();
	}

	@Override
	public boolean isDirectory() {
		FileStatus status = getStatus(resource.getPathFile());
		return status != null && status.isDirectory();
	}

	@Override
	public long getLastModified() {
		FileStatus status = getStatus(resource.getPathFile());
		return status != null ? status.getModificationTime() : 0;
	}

	@Override
	public long getLength() {
		FileStatus status = getStatus(resource.getPathFile());
		return status != null ? status.getLength() : -1;
	}

	@Override
	public boolean exists() {
		return getStatus(resource.getPathFile()) != null;
	}

	/** Fails when the file system cannot be reached. */
	@Override
	public void validateConnection() throws Exception {
		resource.getConnection().getFileSystemService().getStatus(toURI("/"));
	}

	@Override
	public String getCurrentDirectory() {
		return isDirectory() ? resource.getPathFile() : getParentPath(resource.getPathFile());
	}

	@Override
	public String getResourceString() {
		return getURL(resource.getPathFile());
	}

	@Override
	public boolean isRoot() {
		return "/".equals(resource.getPathFile());
	}

	@Override
	public void release() {
		// After release the resource is null, and the other methods here dereference it.
		resource = null;
	}

	@Override
	public boolean mkDir(String directory) {
		String dir = getCurrentDirectory();
		try {
			// Adds a slash only when the current directory lacks a trailing one, so "/" and "x"
			// give "/x"; a failing service call reports false.
			return resource.getConnection().getFileSystemService().mkdir(toURI(dir + (dir.endsWith("/") ? "" : "/") + directory));
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public URLResource getParent() {
		return createResource(getParentPath(resource.getPathFile()), "..", true);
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
