/*
 * Creates the add and edit sources for Hadoop connections, passing this factory to each so the
 * sources can refer back to it.
 */
package com.tordarel.gui.hadoop;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.plugin.connection.ConnectionPattern;
import com.tordarel.gui.plugin.connection.ConnectionSource;
import com.tordarel.gui.plugin.connection.ConnectionWizardFactory;

import org.eclipse.swt.widgets.Shell;

public class HadoopConnectionWizardFactory implements ConnectionWizardFactory {

	@Override
	public ConnectionSource getAddConnectionSource(Shell shell, ETLGraph graph, ConnectionPattern idPattern) {
		// The add source takes the graph before the shell; the edit source below takes the
		// connection first, then the shell and the graph.
		return new HadoopConnectionAddSource(this, graph, shell);
	}

	@Override
	public ConnectionSource getEditConnectionSource(Shell shell, ETLGraph graph, Connection conn) {
		return new HadoopConnectionEditSource(this, conn, shell, graph);
	}
}
