package com.tordarel.gui.hadoop.urldialog;

import com.tordarel.gui.dialog.url.resource.handler.ResourceHandler;
import com.tordarel.gui.dialog.url.resource.model.IResourceModel;
import com.tordarel.gui.model.ETLGraph;

import java.net.URL;

/**
 * Resource handler of the HDFS panel: gives the graph, whose connections the hdfs:// URLs name,
 * to the wrapped handler and passes the requests on to it.
 */
public class HadoopResourceHandlerWrapper implements ResourceHandler {

	private final HadoopResourceHandler handler;

	public HadoopResourceHandlerWrapper(HadoopResourceHandler handler, ETLGraph graph) {
		this.handler = handler;
		// The graph is set on the wrapped handler itself, so a handler serves the graph of the
		// last wrapper made for it.
		handler.setGraph(graph);
	}

	@Override
	public IResourceModel createResourceModel(URL contextURL, String fileURL) throws Exception {
		return handler.createResourceModel(contextURL, fileURL);
	}

	/** Frees the Hadoop connections opened while browsing. */
	public void closeConnections() {
		handler.closeConnections();
	}
}
