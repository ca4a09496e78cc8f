/*
 * Resolves URLs for the URL dialog. HDFS URLs become resource models and input streams backed by
 * Hadoop connections from the graph, while other URLs go to the standard handler. The connection
 * ID is taken from the URL and looked up in the graph. Each connection's engine connection is
 * initialised once and cached by ID until closeConnections frees them all. setGraph must be called
 * before any HDFS URL is handled.
 */
package com.tordarel.gui.hadoop.urldialog;

import com.tordarel.gui.dialog.url.exception.ProtocolNotSupportedException;
import com.tordarel.gui.dialog.url.resource.handler.ResourceHandler;
import com.tordarel.gui.dialog.url.resource.handler.StdResourceHandler;
import com.tordarel.gui.dialog.url.resource.model.IResourceModel;
import com.tordarel.gui.hadoop.ExternalHadoopConnection;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.aldetec.hadoop.connection.HadoopConnection;
import org.aldetec.hadoop.connection.HadoopURLUtils;

/**
 * Handler of Hadoop HDFS resources.
 */
public class HadoopResourceHandler extends StdResourceHandler implements ResourceHandler {

	private ETLGraph graph;
	/**
	 * Maps connection IDs to engine connections. Entries live until closeConnections, so a
	 * connection later changed in the graph is not re-read while its ID is cached.
	 */
	private Map<String, HadoopConnection> connectionCache = new HashMap<String, HadoopConnection>();
	
	public ETLGraph getGraph() {
		return graph;
	}

	public void setGraph(ETLGraph graph) {
		this.graph = graph;
	}
	
	/** {@inheritDoc} */
	@Override
	public IResourceModel createResourceModel(URL baseUrl, String url) throws Exception {
		String modifiedUrl = getFirstFileNameWitoutWildCards(baseUrl, url);
		// try to create archive model
		IResourceModel model = createArchiveModel(baseUrl, modifiedUrl);
		// Archive URLs are tried first; only when that attempt returns null is the URL treated as
		// plain HDFS.
		if (model == null) {
			model = createHdfsResourceModel(baseUrl, modifiedUrl);
		}
		// The connection is checked before the model is returned, so a connection failure surfaces
		// from this call.
		model.validateConnection();
		return model;
	}
	
	private IResourceModel createHdfsResourceModel(URL baseUrl, String url) throws Exception {
		// Rejects URLs that are not HDFS URLs by throwing ProtocolNotSupportedException.
		if (!HadoopURLUtils.isHDFSUrl(url)) {
			throw new ProtocolNotSupportedException(url);
		}
		String connectionName = HadoopURLUtils.getConnectionName(url);
		Connection conn = graph.getConnection(connectionName);
		// The name extracted from the URL must be the ID of a connection in the graph. Otherwise
		// the exception message names both the ID and the URL.
		if (conn == null) {
			throw new MalformedURLException("Hadoop connection with ID \"" + connectionName +
					"\" does not exist in the graph.\nExtracted from URL: " + url);
		}
		HadoopConnection hadoopConn = getHadoopConnection(conn);
		return new HadoopResourceModel(hadoopConn, HadoopURLUtils.getPath(url));
	}

	private HadoopConnection getHadoopConnection(Connection conn) throws Exception {
		HadoopConnection hadoopConn = connectionCache.get(conn.getId());
		if (hadoopConn == null) {
			// External connections read their properties from file before the engine connection is
			// built, so the engine connection reflects the file's settings.
			if (conn instanceof ExternalHadoopConnection) {
				// load connection properties into the model
				((ExternalHadoopConnection) conn).loadFromFile();
			}
			
			// init runs once per ID, and later calls reuse the cached initialised connection. If
			// loading or init throws, nothing is cached and the next call tries again.
			hadoopConn = (HadoopConnection) conn.getEngineConnection();
			hadoopConn.init();
			connectionCache.put(conn.getId(), hadoopConn);
		}
		return hadoopConn;
	}
	
	/** {@inheritDoc} */
	@Override
	protected InputStream getInputStream(URL baseUrl, String url) throws IOException {
		InputStream is;
		
		if (HadoopURLUtils.isHDFSUrl(url)) {
			String connectionName = HadoopURLUtils.getConnectionName(url);
			Connection conn = graph.getConnection(connectionName);
			
			if (conn != null) {
				// Any failure while opening the HDFS file is wrapped in an IOException, as the
				// method signature requires.
				try {
					is = getHadoopConnection(conn).getFileSystemService().open(
							new URI(HadoopURLUtils.getPath(url))).getDataInputStream();
				} catch (Exception e) {
					throw new IOException("Can't open URL: " + url, e);
				}
			} else {
				throw new IOException("Can't find HDFS connection: " + connectionName);
			}
		} else {
			is = super.getInputStream(baseUrl, url);
		}

		return is;
	}
	
	/**
	 * Frees every cached connection and then empties the cache, so later requests initialise new
	 * connections.
	 */
	public void closeConnections() {
		for (HadoopConnection conn: connectionCache.values()) {
			conn.free();
		}
		connectionCache.clear();
	}

}
