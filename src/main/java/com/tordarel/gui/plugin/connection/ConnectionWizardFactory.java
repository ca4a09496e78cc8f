package com.tordarel.gui.plugin.connection;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.swt.widgets.Shell;

/**
 * Provides connection sources for adding and editing connections of a graph.
 */
public interface ConnectionWizardFactory {
    
    /**
     * Returns a source of connections to be added to <code>graph</code>.
     * @param shell
     * @param graph
     * @param conformsTo
     */
    public ConnectionSource getAddConnectionSource(Shell shell, ETLGraph graph, ConnectionPattern conformsTo);
    
    /**
     * Returns a source for editing the given connection of <code>graph</code>.
     * @param shell
     * @param graph
     * @param connection
     */
    public ConnectionSource getEditConnectionSource(Shell shell, ETLGraph graph, Connection connection);
    
}
