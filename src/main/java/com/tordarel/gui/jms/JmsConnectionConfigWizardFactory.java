/*
 * Supplies the connection sources used to add and to edit JMS connections in a graph. Adding asks
 * the user for one or more file URLs, splits the answer on the default path separator and turns
 * each location, with graph parameters inferred, into an external JmsConnectionModel. Editing
 * loads the connection's external file into the model, decrypts its password, shows
 * JmsConnectionEditDialog and returns the edited connection, or null when the dialog is cancelled.
 */
package com.tordarel.gui.jms;

import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.connection.AbstractConnectionSource;
import com.tordarel.gui.plugin.connection.ConnectionPattern;
import com.tordarel.gui.plugin.connection.ConnectionSource;
import com.tordarel.gui.plugin.connection.ConnectionWizardFactory;
import com.tordarel.gui.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.data.Defaults;

public class JmsConnectionConfigWizardFactory implements ConnectionWizardFactory {

    @Override
    public ConnectionSource getAddConnectionSource(final Shell shell, final ETLGraph graph, ConnectionPattern connectionPattern) {
        return new AbstractConnectionSource() {
            @Override
            public Connection[] getConnections() {
                String fileURL = ResourceUtil.getStringFromURLDialog(shell, new URLDialogConfiguration(graph));
                // With no URL from the dialog null is returned, not an empty array.
                if (fileURL == null)
                    return null;
                List<JmsConnectionModel> connToPassList = new ArrayList<JmsConnectionModel>();
                for (String location : fileURL.split(Defaults.DEFAULT_PATH_SEPARATOR_REGEX)) {
                    // Each location passes through ExString with graph parameters inferred before
                    // it becomes the file path of a new model; the two-argument constructor marks
                    // that model external.
                    String sPathAbsInh = new ExString(location, graph).inferAllParameters(true).toString();
                    // The id comes from graph.getUniqueId with the base JmsConnection0.
                    connToPassList.add(new JmsConnectionModel(graph.getUniqueId("JmsConnection0"), sPathAbsInh)); //$NON-NLS-1$
                }
                return connToPassList.toArray(new JmsConnectionModel[connToPassList.size()]);
            }
        };
    }

    @Override
    public ConnectionSource getEditConnectionSource(final Shell shell, final ETLGraph graph, final com.tordarel.gui.model.Connection connection) {
        return new AbstractConnectionSource() {
            @Override
            public com.tordarel.gui.model.Connection getConnection() {
                JmsConnectionModel conn = (JmsConnectionModel) connection;
                // The fallback graph must be set before loading, because loadFromConfigFile
                // resolves the file URL through getGraph, which asserts a non-null graph, and the
                // connection may have no graph of its own.
                conn.setFallbackGraph(graph);
                try {
                    conn.loadFromConfigFile();
                } catch (Exception e) {
                    // Read failures are rethrown unchecked because getConnection declares no
                    // checked exceptions.
                    throw new RuntimeException(e);
                }
                // Decryption only happens when the encrypted flag is true and may show a password
                // dialog.
                conn.decryptPassword();

                JmsConnectionEditDialog jmsConnectionDialog = new JmsConnectionEditDialog(shell, conn);
                jmsConnectionDialog.setRefResolver(graph.getRefResolver());
                jmsConnectionDialog.setContextUrl(graph.getProjectURL());
                jmsConnectionDialog.setGraph(graph);
                jmsConnectionDialog.create();
                // On cancel null is returned; otherwise the connection the dialog holds after
                // okPressed, which may be a different object from the one passed in.
                if (jmsConnectionDialog.open() == Dialog.CANCEL) {
                    return null;
                }
                return jmsConnectionDialog.getEditedConnection();
            }
        };
    }

}
