/*
 * Browses a remote FTP directory tree by turning an open FTPConnection into a list of URLResource
 * entries. The constructor splits the connection URL into a server prefix, with an optional proxy
 * spliced in, and a path. It stores both with the connection in a ConnectionResource and then
 * changes the remote directory to that path. Listing, parent lookup and the directory test all
 * read the server's working directory through pwd, so they depend on that cd having happened, and
 * setResource repeats it when another entry is chosen. Every child entry is built around the
 * connection taken from this model, and release disconnects it.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.gui.dialog.url.URLConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.aldetec.util.protocols.ftp.FTPConnection;

public class URLFTPModel implements IResourceModel {

	/**
	 * Holds the connection, the server prefix (scheme and host, which starts every entry path) and
	 * the remote path this model points at.
	 */
	private ConnectionResource<FTPConnection> connectionResource;

	public URLFTPModel(FTPConnection connection) throws IOException {
		this(connection, null);
	}
	
	/**
	 * cd throws IOException when the path cannot be entered, so a bad path fails construction.
	 */
	public URLFTPModel(FTPConnection connection, String proxyString) throws IOException {
		String pathFile = getConnectionPath(connection);
		String server = withProxy(getServerUrl(connection, pathFile), proxyString);
		connectionResource = new ConnectionResource<FTPConnection>(connection, server, pathFile);
		connectionResource.getConnection().cd(pathFile);
	}
	
	private String withProxy(String urlServer, String proxyString) {
		if (proxyString == null) return urlServer;
		String prefix = "ftp://";
		if (!urlServer.startsWith(prefix)) return urlServer;
		return urlServer.substring(0, prefix.length() - 2) + "(" + proxyString + ")" + urlServer.substring(prefix.length() - 2);
	}

	private String getConnectionPath(FTPConnection connection) {
		String pathFile = connection.getURL().getPath();
		if (pathFile.equals("")) {
			pathFile = "/";
		}
		return pathFile;
	}

	private String getServerUrl(FTPConnection connection, String pathFile) {
		String server = connection.getURL().toString();
		int dd = server.indexOf("//");
		int iPath = server.indexOf("/", dd + 2); // "/" after "://"
		return iPath == -1 ? server : server.substring(0, iPath);
	}

	@Override
	public boolean canRead() {
		return true;
	}
	@Override
	public boolean exists() {
		return true;
	}

	/**
	 * Returns null when pwd fails, so callers get no directory rather than an exception.
	 */
	@Override
	public String getCurrentDirectory() {
		try {
			return connectionResource.getConnection().pwd();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public long getLastModified() {
		return connectionResource.getConnection().getLastModified();
	}

	@Override
	public long getLength() {
		return 0;
	}

	@Override
	public Object getResource() {
		return connectionResource;
	}

	/**
	 * True only when the stored path matches what pwd reports, so it relies on the cd done by the
	 * constructor or setResource.
	 */
	@Override
	public boolean isDirectory() {
		String listPath = getCurrentDirectory();
		return connectionResource.getPathFile().equals(listPath);
	}
	/**
	 * Judged from the stored path, not from pwd.
	 */
	@Override
	public boolean isRoot() {
		return connectionResource.getPathFile().equals("/");
	}

	@Override
	public URLResource[] listURLResources() throws IOException {
		String listPath = getCurrentDirectory();
		FTPFile[] files;
		try {
			files = connectionResource.getConnection().ls(listPath);
		} catch (IOException e) {
			throw e;
		}
		List<URLResource> lURLSource = new ArrayList<URLResource>();
		// Root listings get no ".." entry; all others start with one.
		if (!isRoot()) {
			lURLSource.add(createParentResource(listPath));
		}
		for (int i = 0; i < files.length; i++) {
			String sFileName = files[i].getName();
			// Server-reported "." and ".." entries are dropped because the parent entry is added
			// separately.
			if (sFileName.equals(URLConstants.CURRENT_DIR) || sFileName.equals("..")) continue;
			// Avoids a double slash: "/" plus "b" gives "/b", while "/a" plus "b" gives "/a/b".
			String separator = String.valueOf(listPath.charAt(listPath.length() - 1)).equals("/") ? "" : "/";
			String completeFilePath = listPath + separator + sFileName;
			// Each child carries its own ConnectionResource with its full remote path, so passing
			// it to setResource lets the model cd there.
			URLResource urlSource = new URLResource( new ConnectionResource<FTPConnection>(connectionResource.getConnection(), connectionResource.getServerPath(), completeFilePath), 
					                        connectionResource.getServerPath() + completeFilePath, files[i].isDirectory());
			urlSource.setFileSize(files[i].getSize());
			Calendar cal = files[i].getTimestamp();
			// Entries whose timestamp the server did not supply get 0.
			urlSource.setLastModified(cal == null ? 0 : cal.getTimeInMillis());
			urlSource.setName(sFileName);
			lURLSource.add(urlSource);
		}
		URLResource[] urlSources= new URLResource[lURLSource.size()];
		lURLSource.toArray(urlSources);
		return urlSources;
	}

	/**
	 * Drops the last segment: "/a/b" gives "/a", and "/a" gives an empty string, which becomes
	 * "/".
	 */
	private String getParentPath(String listPath) {
		String parent = listPath.substring(0,listPath.lastIndexOf("/"));
		return parent.length() == 0? "/" : parent;
	}

	/**
	 * Disconnect failures are only printed.
	 */
	@Override
	public void release() {
		try {
			connectionResource.getConnection().disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The cast checks only the raw ConnectionResource type, and cd failures are printed, not
	 * thrown.
	 */
	@Override
	public void setResource(Object resource) {
		this.connectionResource = (ConnectionResource<FTPConnection>) resource;
		try {
			connectionResource.getConnection().cd(connectionResource.getPathFile());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getResourceString() {
		return connectionResource.getServerPath() + connectionResource.getPathFile();
	}

	@Override
	public boolean mkDir(String directory) {
		return true;
	}
	/**
	 * The parent is computed from pwd, so it follows the server's current directory.
	 */
	@Override
	public URLResource getParent() {
		if (isRoot()) return null;
		String listPath = getCurrentDirectory();
		return createParentResource(listPath);
	}

	private URLResource createParentResource(String listPath) {
		URLResource urlSource = new URLResource( new ConnectionResource<FTPConnection>(connectionResource.getConnection(), connectionResource.getServerPath(), getParentPath(listPath)), 
                connectionResource.getServerPath() + getParentPath(listPath), true);
		urlSource.setName("..");
		return urlSource;
	}

	/**
	 * Any IOException from pwd propagates, which lets callers detect a connection that no longer
	 * answers.
	 */
	@Override
	public void validateConnection() throws Exception {
		connectionResource.getConnection().pwd();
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
