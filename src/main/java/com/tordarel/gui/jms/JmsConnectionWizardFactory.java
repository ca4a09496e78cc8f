/*
 * Supplies the ConnectionSource objects that open a JmsConnectionEditDialog to add or edit a JMS
 * connection. The dialog opens only when getConnection is called on the returned source. Both
 * paths give the dialog the graph, its reference resolver and the project URL, then call create
 * before open. The add path also marks the page as new; the edit path first prepares the existing
 * model. Cancelling yields null, and otherwise the dialog's edited connection is returned.
 */
package com.tordarel.gui.jms;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.plugin.connection.AbstractConnectionSource;
import com.tordarel.gui.plugin.connection.ConnectionPattern;
import com.tordarel.gui.plugin.connection.ConnectionSource;
import com.tordarel.gui.plugin.connection.ConnectionWizardFactory;

import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public class JmsConnectionWizardFactory implements ConnectionWizardFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionSource getAddConnectionSource(final Shell shell, final ETLGraph graph, ConnectionPattern connectionPattern) {
        return new AbstractConnectionSource() {
            @Override
            public Connection getConnection() {
                Properties properties = graph.getGraphParametersAsProperties();
                graph.getRefResolver().resolveAll(properties);
                // A null model means the dialog starts empty.
                JmsConnectionEditDialog jmsConnectionDialog = new JmsConnectionEditDialog(shell, null);
                jmsConnectionDialog.setGraph(graph);
                jmsConnectionDialog.setRefResolver(graph.getRefResolver());
                jmsConnectionDialog.setContextUrl(graph.getProjectURL());
                jmsConnectionDialog.create();
                // Marks the page as creating a connection rather than editing one; the page exists
                // once the dialog is created, and there is no existing model because null is passed.
                jmsConnectionDialog.getPage().setNewConnection(true);

                // A null return tells the caller that no connection was created.
                if (jmsConnectionDialog.open() == Dialog.CANCEL) {
                    return null;
                }
                return jmsConnectionDialog.getEditedConnection();
            }
        };
    }

    @Override
    public ConnectionSource getEditConnectionSource(final Shell shell, final ETLGraph graph, final Connection connection) {
        return new AbstractConnectionSource() {

            @Override
            public Connection getConnection() {
                // The cast assumes the connection passed in is a JmsConnectionModel; any other
                // type throws ClassCastException here.
                final JmsConnectionModel conn = (JmsConnectionModel) connection;
                // The fallback graph is set before decryptPassword runs, so the model has the
                // graph when that call is made.
                conn.setFallbackGraph(graph);
                conn.decryptPassword();
                // The dialog edits this model. Unlike the add path, the page is not flagged as a
                // new connection.
                final JmsConnectionEditDialog jmsConnectionDialog = new JmsConnectionEditDialog(shell, conn);
                jmsConnectionDialog.setGraph(graph);
                jmsConnectionDialog.setRefResolver(graph.getRefResolver());
                jmsConnectionDialog.setContextUrl(graph.getProjectURL());
                // create must come before open, as in the add path.
                jmsConnectionDialog.create();
                if (jmsConnectionDialog.open() == Dialog.CANCEL) {
                    return null;
                }
                return jmsConnectionDialog.getEditedConnection();
            }
        };
    }

}
