/*
 * Connection source that lets the user define a new Hadoop connection for a graph. It opens a
 * connection dialog seeded with the graph, its reference resolver and its project URL, and returns
 * the defined connection or null on cancel.
 */
package com.tordarel.gui.hadoop;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.plugin.connection.AbstractConnectionSource;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;

/**
 * Defines a new Hadoop connection of the graph in a {@link HadoopConnectionDialog}.
 */
class HadoopConnectionAddSource extends AbstractConnectionSource {
	final HadoopConnectionWizardFactory factory;
	final ETLGraph graph;
	final Shell shell;

	HadoopConnectionAddSource(HadoopConnectionWizardFactory factory, ETLGraph graph, Shell shell) {
		this.factory = factory;
		this.graph = graph;
		this.shell = shell;
	}

	@Override
	public Connection getConnection() {
		// A null connection puts the dialog in "new connection" mode.
		HadoopConnectionDialog dialog = new HadoopConnectionDialog(shell, null);
		dialog.setGraph(graph);
		// The resolver lets parameter references in port values be resolved before validation.
		dialog.setRefResolver(graph.getRefResolver());
		dialog.setProjectURL(graph.getProjectURL());
		// Cancel returns null: no connection is added.
		return dialog.open() == IDialogConstants.CANCEL_ID ? null : dialog.getConnection();
	}
}
