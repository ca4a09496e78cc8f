/*
 * Immutable holder of a connection object together with the server path and file path it was
 * opened for.
 */
package com.tordarel.gui.dialog.url.resource.model;

import java.util.Objects;

public class ConnectionResource<T> {
	private final T connection;
	private final String pathFile;
	private final String serverPath;
	
	public ConnectionResource(final T connection, final String server, final String pathFile) {
		this.connection = connection;
		this.serverPath = server;
		this.pathFile = pathFile;
	}



	public T getConnection() {
		return connection;
	}



	public String getPathFile() {
		return pathFile;
	}



	public String getServerPath() {
		return serverPath;
	}
	
	/**
	 * Equal only for the same connection instance and equal file paths. Server paths are compared
	 * null-safely, but a null file path on this object throws.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof ConnectionResource)) return false;
		return pathFile.equals(((ConnectionResource)obj).pathFile) && ((ConnectionResource)obj).connection == connection && Objects.equals(serverPath, ((ConnectionResource)obj).serverPath); 
	}
}
