/*
 * Asks the user for one or more file URLs through the URL dialog and turns each one into a new
 * ExternalHadoopConnection attached to the graph. The dialog's string is split on the path
 * separator, and each piece has its graph parameters resolved. The wizard factory is then asked to
 * derive the connection's ID; if that fails, the generated default ID is kept.
 */
package com.tordarel.gui.hadoop;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ConnectionException;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.connection.AbstractConnectionSource;
import com.tordarel.gui.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.data.Defaults;

/**
 * Connection source for external Hadoop connections chosen through the URL dialog.
 */
class ExternalConnectionSource extends AbstractConnectionSource {

	final Shell shell;
	final ETLGraph graph;

	final HadoopConnectionConfigWizardFactory wizardFactory;
	
	ExternalConnectionSource(HadoopConnectionConfigWizardFactory wizardFactory, Shell shell, ETLGraph graph) {
		this.wizardFactory = wizardFactory;
		this.shell = shell;
		this.graph = graph;
	}
	
	/**
	 * Opens an URL dialog for external Hadoop connections
	 */
	@Override
	public Connection[] getConnections() {
		String urlStr = ResourceUtil.getStringFromURLDialog(shell, new URLDialogConfiguration(graph));
		// When the dialog yields no string, null is returned rather than an empty array.
		if (urlStr == null) {
			return null;
		}
		List<Connection> connections = new ArrayList<Connection>();
		
		String[] groups = urlStr.split(Defaults.DEFAULT_PATH_SEPARATOR_REGEX);
		
		for (String fileURL: groups) {
			// dereference parameter
			fileURL = new ExString(fileURL, graph).inferAllParameters(true).toString();
			// The connection starts with a graph-unique ID generated from the HADOOP0 base. That
			// ID stays in place if initConnectionId fails.
			ExternalHadoopConnection connection = new ExternalHadoopConnection(graph.getUniqueId("HADOOP0"));
			connection.setGraph(graph);
			connection.setFileURL(new ExString(fileURL));
			
			try {
				wizardFactory.initConnectionId(connection);
			} catch (ConnectionException e) {
				GuiPlugin.log(new Status(IStatus.WARNING, GuiPlugin.getID(), "Failed to derive ID of external connection from its name. Using default: " + connection.getId(), e));
			}
			
			connections.add(connection);
		}
		
		// The list is copied into a HadoopConnectionModel array of exactly the list's size,
		// keeping the URL order.
		return connections.toArray(new HadoopConnectionModel[connections.size()]);
	}
}
