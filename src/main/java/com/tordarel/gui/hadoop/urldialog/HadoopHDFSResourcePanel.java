package com.tordarel.gui.hadoop.urldialog;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.model.VirtualBrowser;
import com.tordarel.gui.dialog.url.resource.panel.RemotePanel;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.swt.widgets.Composite;
import org.aldetec.hadoop.connection.HadoopURLUtils;

/**
 * URL dialog panel browsing files on HDFS through the graph's Hadoop connections
 * (hdfs://CONNECTION_ID/path).
 */
public class HadoopHDFSResourcePanel extends RemotePanel {

	private ETLGraph graph;
	private HadoopResourceHandlerWrapper resourceHandler;

	public HadoopHDFSResourcePanel(Composite parent, int style) {
		super(parent, style);
		resourceName = "Hadoop HDFS";
	}

	public void setGraph(ETLGraph graph) {
		this.graph = graph;
	}

	/** The panel's browser opens hdfs:// addresses with the handler; call after setGraph. */
	public void setResourceHandler(HadoopResourceHandlerWrapper resourceHandler) {
		this.resourceHandler = resourceHandler;
		setVirtualBrowser(new VirtualBrowser(resourceHandler, graph != null ? graph.getProjectURL() : null) {
			@Override
			public boolean isAddressSupported(URLDialogDataElement dataElement) {
				return HadoopURLUtils.isHDFSUrl(dataElement.getURLDataResolved());
			}
		});
	}

	@Override
	public boolean isAddressSupported(URLDialogDataElement dataElement) {
		return HadoopURLUtils.isHDFSUrl(dataElement.getURLDataResolved());
	}

	@Override
	public void freeResource() {
		super.freeResource();
		// The handler stays null until setResourceHandler runs, so a panel freed before that only
		// frees the base resources.
		if (resourceHandler != null) {
			resourceHandler.closeConnections();
		}
	}
}
