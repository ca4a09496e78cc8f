/*
 * Browses a WebDAV server through a Sardine client. The client, host and current path are kept in
 * one ConnectionResource, and request URLs are rebuilt from the protocol, host, optional port and
 * path. Directory checks and listings each issue a list request, while most other queries return
 * constants. Listed items share the client and carry URLs that also include the user info.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.commons.utils.StringUtils;
import com.github.sardine.DavResource;
import com.github.sardine.Sardine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class URLWebDAVModel implements IResourceModel {

	private ConnectionResource<Sardine> resource;
	private String userInfo;
	private String protocol;
	private int port;

	public URLWebDAVModel(Sardine connection, String protocol, String userInfo, String host, int port, String path) throws IOException {
		this.protocol = protocol;
		this.userInfo = userInfo;
		this.port = port;
		resource = new ConnectionResource<Sardine>(connection, host, path);
	}
	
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
		return resource.getServerPath();
	}

	@Override
	public long getLastModified() {
		return 0;
	}

	@Override
	public long getLength() {
		return -1;
	}

	@Override
	public Object getResource() {
		return resource;
	}

	@Override
	public boolean isDirectory() {
		try {
			// Uses the first resource returned by list for the path. An IOException counts as not
			// a directory.
			return resource.getConnection().list(buildUrl(resource.getServerPath(), resource.getPathFile())).get(0).isDirectory();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean isRoot() {
		if (resource.getPathFile().equals("/")) {
			return true;

		}
		return false;
	}

	@Override
	public URLResource[] listURLResources() throws IOException {
		// For a file such as "/docs/a.txt", the listed directory becomes "/docs/". The trailing
		// slash lets the comparison below match the directory's own entry by its path.
		String listPath = resolveDirectory(resource.getPathFile());
		listPath = listPath.endsWith("/") ? listPath : listPath + "/";
		// Unlike isDirectory, a failed list here propagates as an IOException.
		List<DavResource> files = resource.getConnection().list(buildUrl(resource.getServerPath(), listPath));
		List<URLResource> urlSources;

		// No ".." item is added when either the stored path or the listed directory is "/".
		if (!isRoot() && !listPath.equals("/")) {
			// add .. parent item
			urlSources = new ArrayList<URLResource>(files.size() + 1);
			urlSources.add(createParentResource(listPath));
		} else {
			urlSources = new ArrayList<URLResource>(files.size());
		}

		URLResource item;
		for (DavResource file : files) {
			if (file.getPath().equals(listPath)) {
				continue; // skipping an item of the current directory
			}
			item = new URLResource(new ConnectionResource<Sardine>(resource.getConnection(), resource.getServerPath(), file.getPath()), buildUrlWithUser(resource.getServerPath(), file.getPath()), file.isDirectory());
			item.setFileSize(file.getContentLength());
			// Falls back from the modification time to the creation time, then to 0.
			item.setLastModified(file.getModified() != null ? file.getModified().getTime() : (file.getCreation() != null ? file.getCreation().getTime() : 0));
			item.setName(file.getName());
			urlSources.add(item);
		}
		return urlSources.toArray(new URLResource[0]);
	}
	
	private String resolveDirectory(String path) {
		if (isDirectory(path)) {
			return path;
		}
		
		// A file loses its last path part. A failed directory check also takes this branch.
		return path.substring(0, path.lastIndexOf("/"));
	}
	
	public boolean isDirectory(String path) {
		try {
			return resource.getConnection().list(buildUrl(resource.getServerPath(), path)).get(0).isDirectory();
		} catch (IOException ex) {
			return false;
		}
	}
	
	/*
	 * Returns url built from server, file path and port, if the port is set
	 */
	private final String buildUrl(String server, String filePath) {
		return port >= 0 ? String.format("%s://%s:%d%s", protocol, server,
				port, filePath) : String.format("%s://%s%s", protocol, server,
				filePath);
	}

	
	/*
	 * Returns url built from server, file path, user info and port, if the port is set
	 */
	private final String buildUrlWithUser(String server, String filePath) {
		return port >= 0 ? String.format("%s://%s@%s:%d%s", protocol, userInfo,
				server, port, filePath) : String.format("%s://%s@%s%s",
				protocol, userInfo, server, filePath);
	}
	
	private String getParentPath(String listPath) {
		if (StringUtils.isEmpty(listPath)) {
			return "/";
		}
		String parent;
		if (!listPath.endsWith("/")) {
			parent = listPath.substring(0, listPath.lastIndexOf("/"));
		} else {
			// A trailing slash is skipped when searching, so "/docs/sub/" gives "/docs". "/docs/"
			// gives "", which becomes "/", and empty input gives "/".
			parent = listPath.substring(0, listPath.lastIndexOf("/", listPath.length() - 2));
		}
		return parent.length() == 0 ? "/" : parent;
	}

	@Override
	public void release() {
		// After this, setResource must supply a new resource before other queries use it.
		resource = null;
	}
	
	@Override
	public void setResource(Object resourceObject) {
		resource = (ConnectionResource<Sardine>) resourceObject;
	}
	
	@Override
	public String getResourceString() {
		return resource.getServerPath() + resource.getPathFile();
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
		if (isRoot()) {
			return null;
		}
		// Parent of the stored path itself, so a file "/docs/a.txt" gives "/docs".
		return createParentResource(resource.getPathFile());
	}
	
	private URLResource createParentResource(String path) {
		String parent = getParentPath(path);
		URLResource resource =  new URLResource(new ConnectionResource<Sardine>(
				this.resource.getConnection(), this.resource.getServerPath(), parent),
				buildUrlWithUser(this.resource.getServerPath(), parent), true);
		resource.setName("..");
		// The ".." item is a directory with size 0.
		resource.setFileSize(0);
		return resource;
	}
	
	@Override
	public void validateConnection() throws Exception {
	}

}
