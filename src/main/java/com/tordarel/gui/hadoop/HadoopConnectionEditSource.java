/*
 * Edits an existing Hadoop connection in a HadoopConnectionDialog. For an external connection it
 * first reloads the values from the file, so the dialog shows the file's current content. It
 * returns the connection from the dialog, or null if the user cancels.
 */
package com.tordarel.gui.hadoop;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ConnectionException;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.plugin.connection.AbstractConnectionSource;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

class HadoopConnectionEditSource extends AbstractConnectionSource {
	final Shell shell;
	final Connection connection;
	final ETLGraph graph;
	final HadoopConnectionWizardFactory factory;

	HadoopConnectionEditSource(HadoopConnectionWizardFactory factory, Connection conn, Shell shell, ETLGraph graph) {
		this.factory = factory;
		this.connection = conn;
		this.shell = shell;
		this.graph = graph;
	}

	@Override
	public Connection getConnection() {
		// The cast assumes the source was created with a Hadoop connection; any other type fails
		// here.
		HadoopConnectionModel connection = (HadoopConnectionModel) this.connection;

		if (connection instanceof ExternalHadoopConnection) {
			try {
				ExternalHadoopConnection con = (ExternalHadoopConnection) connection;
				con.loadFromFile();
			} catch (ConnectionException ex) {
				// A failed load shows an error and the dialog still opens, showing the values the
				// model held before.
				MessageDialog.openError(null, "Cannot load", "Cannot load given connection");
			}
		}

		HadoopConnectionDialog dialog = new HadoopConnectionDialog(shell, connection);
		
		// The graph must be non-null; its resolver and project URL are set on the dialog before
		// create() builds it.
		dialog.setGraph(graph);
		dialog.setRefResolver(graph.getRefResolver());
		dialog.setProjectURL(graph.getProjectURL());
		dialog.create();

		// Only Cancel returns null; any other return code yields the dialog's connection.
		if (dialog.open() == IDialogConstants.CANCEL_ID) {
			return null;
		} else {
			return dialog.getConnection();
		}
	}
}
