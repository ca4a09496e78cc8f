/*
 * Presents one location on an SFTP server as a browsable resource. The constructor splits the
 * connection's URL into a server part, which can carry a proxy, and a path, and stores both with
 * the connection in one ConnectionResource that later queries read. Queries stat or list that path
 * over the shared connection and turn I/O failures into false, 0 or null. Listing builds child
 * resources that reuse the same connection, each with its own full path, plus a ".." entry unless
 * the stored path is "/".
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.gui.dialog.url.URLConstants;
import com.jcraft.jsch.ChannelSftp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.aldetec.util.protocols.sftp.SFTPConnection;

/**
 * Model for the url resource - for URLs with 'sftp' protocol.
 * 
 */
public class URLSFTPModel implements IResourceModel {

	private ConnectionResource<SFTPConnection> resource;

	/**
	 * The constructor.
	 * 
	 * @param sftpConnection
	 *            - a connection that will be used for reading the content.
	 */
	public URLSFTPModel(SFTPConnection sftpConnection) {
		this(sftpConnection, null);
	}
	
	/**
	 * The constructor.
	 * 
	 * @param sftpConnection
	 *            - a connection that will be used for reading the content.
	 * @param proxyString - proxy inserted into the server part of the url; <code>null</code> means no proxy
	 */
	public URLSFTPModel(SFTPConnection sftpConnection, String proxyString) {
		String pathFile = extractPath(sftpConnection);
		
		String server = addProxy(extractServer(sftpConnection, pathFile), proxyString);
		
		resource = new ConnectionResource<SFTPConnection>(sftpConnection,
				server, pathFile);

	}

	private String addProxy(String urlServer, String proxyString) {
		if (proxyString == null) {
			return urlServer;
		}
		
		String prefix = "sftp://";
		if (! urlServer.startsWith(prefix)) {
			return urlServer;
		}
		
		return urlServer.substring(0, prefix.length() - 2) + "(" + proxyString + ")" + urlServer.substring(prefix.length() - 2);
	}

	private String extractPath(SFTPConnection sftpConnection) {
		String pathFile = sftpConnection.getURL().getPath();
		if (pathFile.equals("")) {
			pathFile = "/";
		}
		return pathFile;
	}

	/*
	 * Returns beginning of the url without the path. 
	 * If the url has no path, returns the whole url.
	 */
	private String extractServer(SFTPConnection sftpConnection, String filePath) {
		String serverStr = sftpConnection.getURL().toString();

		int doubleSlashIndex = serverStr.indexOf("//");
		
		int iPath = serverStr.indexOf("/", doubleSlashIndex + 2);
		
		return iPath == -1 ? serverStr : serverStr.substring(0, iPath);
	}

	
	//Do we have to check file permissions on a remote file?
	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean exists() {
		try {
			// Any IOException from stat, whether the path is missing or the connection failed, is
			// reported as not existing.
			resource.getConnection().stat(resource.getPathFile());
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public String getCurrentDirectory() {
		// A path that is not a directory, including one stat cannot read, yields the session's
		// working directory from pwd rather than the file's own folder.
		if (!isDirectory()) {
			try {
				return resource.getConnection().pwd();
			} catch (IOException ex) {
				return null;
			}
		} else {
			return resource.getPathFile();
		}
	}

	@Override
	public long getLastModified() {
		try {
			// The stat modification time is in seconds and is scaled to milliseconds, so 90
			// becomes 90000. A failure gives 0.
			return resource.getConnection().stat(resource.getPathFile())
					.getMTime() * 1000L; // millis
		} catch (IOException e) {
			return 0;
		}
	}

	@Override
	public long getLength() {
		try {
			return resource.getConnection().stat(resource.getPathFile())
					.getSize();
		} catch (IOException e) {
			return 0;
		}
	}

	@Override
	public ConnectionResource<SFTPConnection> getResource() {
		return resource;
	}

	@Override
	public boolean isDirectory() {
		try {
			return resource.getConnection().stat(resource.getPathFile())
					.isDir();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean isRoot() {
		return resource.getPathFile().equals("/");
	}

	@Override
	public URLResource[] listURLResources() {
		// For a file path, the listing is taken of its containing directory, so the file's
		// siblings are shown.
		String listPath = getDirectoryPath();
		Vector<?> files = null;

		try {
			files = resource.getConnection().ls(listPath);
		} catch (IOException ex) {
			// A failed ls gives null rather than an empty array, so callers must tell the two
			// apart.
			return null;
		}

		List<URLResource> lURLSource = new ArrayList<URLResource>();
		// add .. parent item
		if (!isRoot()) {
			lURLSource.add(createParentResource(listPath));
		}

		URLResource urlSource;
		for (int i = 0; i < files.size(); i++) {
			ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) files.get(i);
			String sFileName = entry.getFilename();
			if (sFileName.equals(URLConstants.CURRENT_DIR)
					|| sFileName.equals("..")) {
				continue; // skip current dir link and parent link
			}
			// Avoids a double slash: listing "/" joins with "a" to give "/a", while "/home" gives
			// "/home/a".
			String separator = String.valueOf(
					listPath.charAt(listPath.length() - 1)).equals("/") ? ""
					: "/";
			String completeFilePath = listPath + separator + sFileName;
			urlSource = new URLResource(new ConnectionResource<SFTPConnection>(
					resource.getConnection(), resource.getServerPath(),
					completeFilePath), resource.getServerPath()
					+ completeFilePath, entry.getAttrs().isDir());
			urlSource.setFileSize(entry.getAttrs().getSize());
			urlSource.setLastModified(entry.getAttrs().getMTime() * 1000L); // millis
			urlSource.setName(sFileName);
			lURLSource.add(urlSource);
		}

		URLResource[] urlSources = new URLResource[lURLSource.size()];
		lURLSource.toArray(urlSources);
		return urlSources;
	}

	private String getDirectoryPath() {
		// For "/home/a.txt" the part before the last slash gives "/home". isDirectory issues a
		// remote stat on every call.
		String path = isDirectory() ? resource.getPathFile() : resource.getPathFile()
				.substring(0, resource.getPathFile().lastIndexOf("/"));
		// A file directly in the root, such as "/b.txt", gives the root "/".
		return path.length() == 0 ? "/" : path;
	}

	private String getParentPath(String listPath) {
		// "/home/user" gives "/home", and "/home" gives "", which becomes "/".
		String parent = listPath.substring(0, listPath.lastIndexOf("/"));
		return parent.length() == 0 ? "/" : parent;
	}

	@Override
	public void release() {
	}
	
	@Override
	public void setResource(Object sftpResource) {
		resource = (ConnectionResource<SFTPConnection>) sftpResource;
	}
	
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
		if (isRoot()){
			return null;
		}else{
			// getDirectoryPath first reduces a file to its folder, so the parent of "/home/a.txt"
			// is built from "/home" and resolves to "/".
			return createParentResource(getDirectoryPath());
		}
	}
	
	private URLResource createParentResource(String listPath) {
		URLResource urlSource =  new URLResource(new ConnectionResource<SFTPConnection>(
				resource.getConnection(), resource.getServerPath(), getParentPath(listPath)),
				resource.getServerPath() + getParentPath(listPath), true);
		urlSource.setName("..");
		return urlSource;
	}
	
	@Override
	public void validateConnection() throws Exception {
		// Unlike the other queries, a failing stat propagates to the caller here, which is how a
		// broken connection is reported.
		resource.getConnection().stat(resource.getPathFile());
	}
}
