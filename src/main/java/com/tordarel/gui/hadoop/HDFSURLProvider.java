/*
 * Resolves URL strings that point to HDFS into HDFSResource objects tied to a graph. It builds a
 * HadoopResourceHandler for the graph and wraps the model it creates. The two lookups for Eclipse
 * resources return null, so this resolver supplies no URL for workspace files.
 */
package com.tordarel.gui.hadoop;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.ResourceLoader;
import com.tordarel.gui.model.ResourceResolver;

import java.net.URL;

import org.eclipse.core.resources.IResource;
import org.aldetec.hadoop.connection.HadoopURLUtils;

public class HDFSURLProvider implements ResourceResolver {

	@Override
	public URL getResourceUrl(IResource eclipseResource) {
		return null;
	}

	@Override
	public URL getLocationUrl(IResource file) {
		return null;
	}

	@Override
	public ICommonResource resolve(URL projectURL, String urlString, ResourceLoader resourceLoader, ETLGraph graph) {
		// Null means this resolver does not handle the string; a graph is required because the
		// handler and the resource are both bound to it.
		if (!HadoopURLUtils.isHDFSUrl(urlString) || graph == null) {
			return null;
		}
		
		com.tordarel.gui.hadoop.urldialog.HadoopResourceHandler handler = new com.tordarel.gui.hadoop.urldialog.HadoopResourceHandler();
		handler.setGraph(graph);
		
		com.tordarel.gui.hadoop.urldialog.HadoopResourceModel model;
		try {
			// The cast assumes the handler returns a HadoopResourceModel; any exception, including
			// a failed cast, is logged and produces null.
			model = (com.tordarel.gui.hadoop.urldialog.HadoopResourceModel) handler.createResourceModel(projectURL, urlString);
			return new HDFSResource(model, graph);
		} catch (Exception e) {
			GuiPlugin.logErrorMessage("Failed to create HDFS resource", e);
			return null;
		}
	}

}
