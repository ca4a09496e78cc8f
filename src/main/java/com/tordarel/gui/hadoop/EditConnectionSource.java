/*
 * Lets the user edit an existing Hadoop connection. The stored connection is prepared according to
 * its kind, shown in a HadoopConnectionDialog bound to the graph, and the dialog's result is
 * returned. The shell, graph and connection given to the constructor are used only when
 * getConnection runs.
 */
package com.tordarel.gui.hadoop;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.plugin.connection.AbstractConnectionSource;

import org.eclipse.swt.widgets.Shell;

class EditConnectionSource extends AbstractConnectionSource {
	
	final Connection connection;
	final Shell shell;
	final ETLGraph graph;

	final HadoopConnectionConfigWizardFactory wizardFactory;
	
	EditConnectionSource(HadoopConnectionConfigWizardFactory wizardFactory, Connection connection, Shell shell, ETLGraph graph) {
		this.wizardFactory = wizardFactory;
		this.connection = connection;
		this.shell = shell;
		this.graph = graph;
	}
	
	@Override
	public com.tordarel.gui.model.Connection getConnection() {
		// The connection must be a HadoopConnectionModel. Managed connections are shown as they
		// are, while external ones first load their settings from their file.
		HadoopConnectionModel selectedConnection = (HadoopConnectionModel) connection;
		
		try {
			if(selectedConnection instanceof ManagedHadoopConnection) {
				//nothing to load
			} else if(selectedConnection instanceof ExternalHadoopConnection) {
				((ExternalHadoopConnection)selectedConnection).loadFromFile();
			} else {
				throw new IllegalStateException("Unknown type of connection: " + selectedConnection.getClass());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
        HadoopConnectionDialog dlg = new HadoopConnectionDialog(shell, selectedConnection);
        dlg.setRefResolver(graph.getRefResolver());
        dlg.setGraph(graph);
        // create() builds the dialog's controls before open() shows it. The resolver and graph are
        // set beforehand so the dialog can use them.
        dlg.create();
        // Cancelling returns null to the caller instead of a connection.
        if (dlg.open() == HadoopConnectionDialog.CANCEL) {
            return null;
        }
        
		return dlg.getConnection();
	}
	
}
