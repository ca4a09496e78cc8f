/*
 * Builds an HDFS resource panel for the URL dialog. The graph and selection mode are copied from
 * the dialog configuration, and the panel gets a handler wrapper around a fresh
 * HadoopResourceHandler.
 */
package com.tordarel.gui.hadoop.urldialog;

import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.dialog.url.resource.handler.ResourcePanelFactory;
import com.tordarel.gui.dialog.url.resource.panel.AResourcePanel;

import org.eclipse.swt.widgets.Composite;

/**
 * Creates the resource chooser panel for data resources accessible through an HDFS connection.
 */
public class HadoopHDFSResourcePanelFactory implements ResourcePanelFactory {

	@Override
	public AResourcePanel createResourcePanel(Composite parent, int style, URLDialogConfiguration configuration) {
		HadoopHDFSResourcePanel panel = new HadoopHDFSResourcePanel(parent, style);
		panel.setGraph(configuration.getGraph());
		panel.setSelectionMode(configuration.getSelectionMode());
		panel.setPriority(250);
		// Each call creates a new HadoopResourceHandler, so each panel's handler keeps its own
		// connection cache.
		panel.setResourceHandler(new HadoopResourceHandlerWrapper(
				new HadoopResourceHandler(), configuration.getGraph()));
		return panel;
	}

}
