/*
 * Read-only graph resource backed by a file on a Hadoop file system. The resource model supplies
 * the connection, path, display string and the exists/directory/readable checks. Reading opens the
 * path through the connection's file system service, while every write or create method throws
 * UnsupportedOperationException.
 */
package com.tordarel.gui.hadoop;

import com.tordarel.gui.dialog.url.resource.handler.ResourceHandler;
import com.tordarel.gui.dialog.url.resource.model.ConnectionResource;
import com.tordarel.gui.hadoop.urldialog.HadoopResourceHandler;
import com.tordarel.gui.hadoop.urldialog.HadoopResourceModel;
import com.tordarel.gui.model.CommonResourceBase;
import com.tordarel.gui.model.ETLGraph;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.aldetec.hadoop.connection.HadoopConnection;

/**
 * A file on HDFS (hdfs://CONNECTION_ID/path) as a resource of the graph; it can be read, not written.
 */
public class HDFSResource extends CommonResourceBase {

	private final HadoopResourceModel model;
	private final ETLGraph graph;

	public HDFSResource(HadoopResourceModel model, ETLGraph graph) {
		this.model = model;
		this.graph = graph;
	}

	@SuppressWarnings("unchecked")
	@Override
	public InputStream getInputStream() throws Exception {
		ConnectionResource<HadoopConnection> resource = (ConnectionResource<HadoopConnection>) model.getResource();
		// The URI is built from the path component alone, so the path is encoded as a URI path.
		// The stream comes from the connection the model's resource holds.
		return resource.getConnection().getFileSystemService().open(new URI(null, null, resource.getPathFile(), null)).getDataInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws Exception {
		throw new UnsupportedOperationException("Cannot write to HDFS: " + toAbsolutePath());
	}

	@Override
	public void storeData(InputStream is) throws Exception {
		throw new UnsupportedOperationException("Cannot write to HDFS: " + toAbsolutePath());
	}

	@Override
	public String toProjectPath() {
		// The project path and the absolute path are the same resource string.
		return model.getResourceString();
	}

	@Override
	public String toAbsolutePath() {
		return model.getResourceString();
	}

	@Override
	public String getName() {
		String path = toAbsolutePath();
		// The name is the text after the last '/'. With no slash, lastIndexOf gives -1 and the
		// whole string is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public boolean exists() {
		return model.exists();
	}

	@Override
	public boolean isDirectory() {
		return model.isDirectory();
	}

	@Override
	public boolean canRead() {
		return model.canRead();
	}

	@Override
	public void create() throws Exception {
		throw new UnsupportedOperationException("Cannot create file on HDFS: " + toAbsolutePath());
	}

	@Override
	public ResourceHandler createResourceHandler() {
		// Each call returns a new handler bound to this resource's graph.
		HadoopResourceHandler handler = new HadoopResourceHandler();
		handler.setGraph(graph);
		return handler;
	}
}
